import java.util.Random;

public final class ShotTargeter
{
    public ShotTargeter(BattleshipGrid board)
    {
        this.board = board;
    }

    /**
     * Clears any historical information from the targeter
     */
    public final void reset()
    {
        seaGoingTarget = false;
        hitDirection = -1;
        firstHitCol = -1;
        firstHitRow = -1;
        lastHitCol = -1;
        lastHitRow = -1;
        targetCol = -1;
        targetRow = -1;
        triedReverse = false;
        rng = new Random();
    }

    /**
     * Select appropriate target location for firing at
     */
    public final void chooseTarget()
    {
        System.out.println("\n--- Choosing Target ------------------------");

        if ((lastHitRow != -1) && (lastHitCol != -1))
        {
            if (hitDirection != -1)
            {
                followHitDirection();
            }
            else
            {
                if (!searchAroundHit())
                {
                    targetRandomLocation();
                }
            }
        }
        else // No hits already
        {
            targetRandomLocation();
        }

        System.out.println("Enemy Target: " + targetRow + "," + targetCol);
        System.out.println("First Hit Target: " + firstHitRow + "," + firstHitCol);

        if (board.cellAt(targetRow, targetCol) >= 0)
        {
            lastHitRow = targetRow;
            lastHitCol = targetCol;
            seaGoingTarget = (board.cellAt(targetRow, targetCol) != BattleshipGrid.CHOPPER);

            if ((firstHitRow == -1) && (firstHitCol == -1))
            {
                System.out.println("Registering initial Hit");
                firstHitRow = targetRow;
                firstHitCol = targetCol;
            }
        }
    }

    private void targetRandomLocation()
    {
        System.out.println("Targetting Random Location");
        lastHitRow = -1;
        lastHitCol = -1;
        firstHitRow = -1;
        firstHitCol = -1;
        hitDirection = -1;
        triedReverse = false;

        int [] location = new int[2];
        boolean foundTarget = false;

        // Are we looking for undamaged square around ships hit?
        if (board.findDamagedTarget(location))
        {
            // Set first and last hit in-case we need to do all directions again
            firstHitRow = lastHitRow = location[0];
            firstHitCol = lastHitCol = location[1];

            // Do we need to start at a random direction?
            if (searchAroundHit())
            {
                System.out.println("Searching undestroyed ship square at " + firstHitRow + "," + firstHitCol);
                foundTarget = true;
            }
            else
            {
                System.out.println("Bugger, can't explore further square at " + firstHitRow + "," + firstHitCol);
                // The random shot below starts afresh, so a hit it makes becomes the first hit
                firstHitRow = lastHitRow = -1;
                firstHitCol = lastHitCol = -1;
            }
        }

        if (!foundTarget)
        {
            board.chooseShot(location);
            targetRow = location[0];
            targetCol = location[1];
        }

        if (useFixedStart && !fixedStartUsed)
        {
            targetRow = fixedStartRow;
            targetCol = fixedStartCol;
            fixedStartUsed = true;
        }
    }

    /**
     * Look in all directions for damaged target to concentrate on
     */
    private boolean searchAroundHit()
    {
        boolean foundTarget = false;

        // Setup search directions of target shooter
        for (int i = 0; i < 4; i++)
        {
            directionOrder[i] = -1;
        }

        for (int i = 0; i < 4; i++)
        {
            int nextDirection = 0;

            do
            {
                nextDirection = randomIndex(4);
            }
            while (directionOrder[nextDirection] != -1);

            directionOrder[nextDirection] = i;
        }

        for (int i = 0; i < 4; i++)
        {
            // Do we need to start at a random direction?
            if (directionOrder[i] == 0)
            {
                if (checkLeft())
                {
                    foundTarget = true;
                    break;
                }
            }
            else if (directionOrder[i] == 1)
            {
                if (checkRight())
                {
                    foundTarget = true;
                    break;
                }
            }
            else if (directionOrder[i] == 2)
            {
                if (checkUp())
                {
                    foundTarget = true;
                    break;
                }
            }
            else if (directionOrder[i] == 3)
            {
                if (checkDown())
                {
                    foundTarget = true;
                    break;
                }
            }
        }

        return foundTarget;
    }

    /**
     * Check unknown square to the left of last hit
     */
    private boolean checkLeft()
    {
        boolean foundTarget = false;

        // Are we inside of the grid?
        if ((lastHitCol > 0) &&
               (board.cellAt(lastHitRow, lastHitCol - 1) >= -2))
        {
            // If we know it's a sea going vessel, do not try square if it's on land
            if (!(seaGoingTarget && (board.cellAt(lastHitRow, lastHitCol - 1) == -2)))
            {
                System.out.println("Checking square left");
                targetRow = lastHitRow;
                targetCol = lastHitCol - 1;
                foundTarget = true;

                if (board.cellAt(targetRow, targetCol) >= 0)
                {
                    hitDirection = 0;
                }
            }
        }

        return foundTarget;
    }

    /**
     * Check unknown square to the right of last hit
     */
    private boolean checkRight()
    {
        boolean foundTarget = false;

        // Are we inside of the grid?
        if ((lastHitCol < 11) &&
               (board.cellAt(lastHitRow, lastHitCol + 1) >= -2))
        {
            // If we know it's a sea going vessel, do not try square if it's on land
            if (!(seaGoingTarget && (board.cellAt(lastHitRow, lastHitCol + 1) == -2)))
            {
                System.out.println("Checking square right");
                targetRow = lastHitRow;
                targetCol = lastHitCol + 1;
                foundTarget = true;

                if (board.cellAt(targetRow, targetCol) >= 0)
                {
                    hitDirection = 1;
                }
            }
        }

        return foundTarget;
    }

    /**
     * Check unknown square above last hit
     */
    private boolean checkUp()
    {
        boolean foundTarget = false;

        // Are we inside of the grid?
        if ((lastHitRow > 0) &&
               (board.cellAt(lastHitRow - 1, lastHitCol) >= -2))
        {
            // If we know it's a sea going vessel, do not try square if it's on land
            if (!(seaGoingTarget && (board.cellAt(lastHitRow - 1, lastHitCol) == -2)))
            {
                System.out.println("Checking square above");
                targetRow = lastHitRow - 1;
                targetCol = lastHitCol;
                foundTarget = true;

                if (board.cellAt(targetRow, targetCol) >= 0)
                {
                    hitDirection = 2;
                }
            }
        }

        return foundTarget;
    }

    /**
     * Check unknown square below last hit
     */
    private boolean checkDown()
    {
        boolean foundTarget = false;

        // Are we inside of the grid?
        if ((lastHitRow < 13) &&
               (board.cellAt(lastHitRow + 1, lastHitCol) >= -2))
        {
            // If we know it's a sea going vessel, do not try square if it's on land
            if (!(seaGoingTarget && (board.cellAt(lastHitRow + 1, lastHitCol) == -2)))
            {
                System.out.println("Checking square below");
                targetRow = lastHitRow + 1;
                targetCol = lastHitCol;
                foundTarget = true;

                if (board.cellAt(targetRow, targetCol) >= 0)
                {
                    hitDirection = 3;
                }
            }
        }

        return foundTarget;
    }

    /**
     * Check square to the left of last hit if ship direction is to the left
     */
    private boolean followLeft()
    {
        boolean foundTarget = false;

        // Are we onthe grid?
        if ((lastHitCol > 0) && seaGoingTarget && (board.cellAt(lastHitRow, lastHitCol - 1) == -2))
        {
            System.out.println("Not trying on land, as vessel is sea going");
        }
        else if ((lastHitCol > 0) &&
                    (board.cellAt(lastHitRow, lastHitCol - 1) >= -2))
        {
            System.out.println("Following square left");
            targetRow = lastHitRow;
            targetCol = lastHitCol - 1;
            foundTarget = true;

            if (board.cellAt(targetRow, targetCol) >= 0)
            {
                hitDirection = 0;
            }
            else if (!triedReverse)
            {
                lastHitRow = firstHitRow;
                lastHitCol = firstHitCol;
                hitDirection = 1;
                triedReverse = true;
            }
        }

        return foundTarget;
    }

    /**
     * Check square to the right of last hit if ship direction is to the right
     */
    private boolean followRight()
    {
        boolean foundTarget = false;

        // Are we onthe grid?
        if ((lastHitCol < 11) && seaGoingTarget && (board.cellAt(lastHitRow, lastHitCol + 1) == -2))
        {
            System.out.println("Not trying on land, as vessel is sea going");
        }
        else if ((lastHitCol < 11) &&
                    (board.cellAt(lastHitRow, lastHitCol + 1) >= -2))
        {
            System.out.println("Following square right");
            targetRow = lastHitRow;
            targetCol = lastHitCol + 1;
            foundTarget = true;

            if (board.cellAt(targetRow, targetCol) >= 0)
            {
                hitDirection = 1;
            }
            else if (!triedReverse)
            {
                lastHitRow = firstHitRow;
                lastHitCol = firstHitCol;
                hitDirection = 0;
                triedReverse = true;
            }
        }

        return foundTarget;
    }

    /**
     * Check square above last hit if ship direction is up
     */
    private boolean followUp()
    {
        boolean foundTarget = false;

        // Are we onthe grid?
        if ((lastHitRow > 0) && seaGoingTarget && (board.cellAt(lastHitRow - 1, lastHitCol) == -2))
        {
            System.out.println("Not trying on land, as vessel is sea going");
        }
        else if ((lastHitRow > 0) &&
                    (board.cellAt(lastHitRow - 1, lastHitCol) >= -2))
        {
            System.out.println("Following square up");
            targetRow = lastHitRow - 1;
            targetCol = lastHitCol;
            foundTarget = true;

            if (board.cellAt(targetRow, targetCol) >= 0)
            {
                hitDirection = 2;
            }
            else if (!triedReverse)
            {
                lastHitRow = firstHitRow;
                lastHitCol = firstHitCol;
                hitDirection = 3;
                triedReverse = true;
            }
        }

        return foundTarget;
    }

    /**
     * Check square below last hit if ship direction is down
     */
    private boolean followDown()
    {
        boolean foundTarget = false;

        // Are we onthe grid?
        if ((lastHitRow < 13) && seaGoingTarget && (board.cellAt(lastHitRow + 1, lastHitCol) == -2))
        {
            System.out.println("Not trying on land, as vessel is sea going");
        }
        else if ((lastHitRow < 13) &&
                    (board.cellAt(lastHitRow + 1, lastHitCol) >= -2))
        {
            System.out.println("Following square down");
            targetRow = lastHitRow + 1;
            targetCol = lastHitCol;
            foundTarget = true;

            if (board.cellAt(targetRow, targetCol) >= 0)
            {
                hitDirection = 3;
            }
            else if (!triedReverse)
            {
                lastHitRow = firstHitRow;
                lastHitCol = firstHitCol;
                hitDirection = 2;
                triedReverse = true;
            }
        }

        return foundTarget;
    }

    /**
     * Fire right of first hit when we start in a blind random direction
     */
    private boolean restartRight()
    {
        boolean restartPossible = false;

        if (!triedReverse)
        {
            lastHitRow = firstHitRow;
            lastHitCol = firstHitCol;
            hitDirection = 1;
            triedReverse = true;
            restartPossible = true;
        }

        return restartPossible;
    }

    /**
     * Fire left of first hit when we start in a blind random direction
     */
    private boolean restartLeft()
    {
        boolean restartPossible = false;

        if (!triedReverse)
        {
            lastHitRow = firstHitRow;
            lastHitCol = firstHitCol;
            hitDirection = 0;
            triedReverse = true;
            restartPossible = true;
        }

        return restartPossible;
    }

    /**
     * Fire beneath first hit when we start in a blind random direction
     */
    private boolean restartDown()
    {
        boolean restartPossible = false;

        if (!triedReverse)
        {
            lastHitRow = firstHitRow;
            lastHitCol = firstHitCol;
            hitDirection = 3;
            triedReverse = true;
            restartPossible = true;
        }

        return restartPossible;
    }

    /**
     * Fire above first hit when we start in a blind random direction
     */
    private boolean restartUp()
    {
        boolean restartPossible = false;

        if (!triedReverse)
        {
            lastHitRow = firstHitRow;
            lastHitCol = firstHitCol;
            hitDirection = 2;
            triedReverse = true;
            restartPossible = true;
        }

        return restartPossible;
    }

    /**
     * Shoot along ship direction and reverse once before going back to random
     */
    private void followHitDirection()
    {
        System.out.println("Hit Direction: " + hitDirection);

        if (hitDirection == 0)
        {
            if (!followLeft())
            {
                if (restartRight())
                {
                    followHitDirection();
                }
                else
                {
                    targetRandomLocation();
                }
            }
        }
        else if (hitDirection == 1)
        {
            if (!followRight())
            {
                if (restartLeft())
                {
                    followHitDirection();
                }
                else
                {
                    targetRandomLocation();
                }
            }
        }
        else if (hitDirection == 2)
        {
            if (!followUp())
            {
                if (restartDown())
                {
                    followHitDirection();
                }
                else
                {
                    targetRandomLocation();
                }
            }
        }
        else if (hitDirection == 3)
        {
            if (!followDown())
            {
                if (restartUp())
                {
                    followHitDirection();
                }
                else
                {
                    targetRandomLocation();
                }
            }
        }
    }

    /**
     * Generate random array index
     * @param maxIndex the maximum array index
     *
     * @return the random array index value
     */
    private int randomIndex(int maxIndex)
    {
        // Guard against modulo by zero
        if (maxIndex == 0)
        {
            System.out.println("Sanity check " + maxIndex);
            return 0;
        }

        int index = rng.nextInt() % maxIndex;
        index = ((index < 0) ? (0 - index) : index);
        return index;
    }

    private BattleshipGrid board;
    public int targetRow = -1;
    public int targetCol = -1;
    private int lastHitRow = -1;
    private int lastHitCol = -1;
    private boolean seaGoingTarget = false;

    private int firstHitRow = -1;
    private int firstHitCol = -1;

    private boolean triedReverse = false;
    private int hitDirection = -1;

    public boolean useFixedStart = true;

    // Fixed opening shot position
    private int fixedStartRow = 4;
    private int fixedStartCol = 2;
    public boolean fixedStartUsed = false;

    private Random rng = new Random();
    private int [] directionOrder = new int[4];
}
