/*
 * Holds one player's board for a battleship-style game: a 12-row by 14-column grid indexed [y][x],
 * plus a record for each of six ships holding position, rotation, cell count and hits. resetBoard
 * fills the grid with water, two bottom rows of ground and two small islands. Ships are then
 * written in by placeShipsRandomly, placeShipsFixed or fromByteArray, and placeShipsRandomly
 * checks each spot with canPlaceShip first. shoot turns cells into miss, hit or repeat markers and
 * counts hits, which isShipSunk and allShipsSunk compare with each ship's cell count. chooseShot
 * and findDamagedTarget read those markers to pick shot coordinates, and toByteArray and
 * fromByteArray carry the ship records as 30 bytes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

public final class BattleshipGrid
{
    /**
     * Indexed by ship number, matching the CARRIER to SUB constants below; resetBoard and
     * placeShipsRandomly take the ship count from this array's length, while other loops use a
     * fixed 6.
     */
    public static final String shipNames[] = { "Carrier", "Destroyer", "Frigate", "Sub", "Troop", "Chopper" };

    /**
     * Longer display names, in the same ship order as shipNames.
     */
    public static final String shipLabels[] = { "Aircraft Carrier", "Destroyer", "Frigate", "Submarine", "Troop Transport", "Recon Unit" };

    /**
     * Footprint of each ship as {rows, columns}, walked as dy then dx when ships are placed or
     * checked; the carrier covers 2 rows by 7 columns, and the product, 14, becomes its cell count
     * in resetBoard.
     */
    public static final int shipSizes[][] =
        {
            { 2, 7 },	// carrier (2,7)
            { 1, 7 },	// destroyer
            { 1, 5 },	// frigate
            { 1, 3 },	// sub
            { 1, 2 },	// transport
            { 1, 1 },	// chopper
        };

    /**
     * The same footprints with rows and columns swapped, used when a ship's rotation flag is set;
     * the carrier then spans 7 rows by 2 columns, so a set flag means vertical for the long ships.
     */
    public static final int shipSizesRotated[][] =
        {
            { 7, 2 },	// carrier (7,2)
            { 7, 1 },	// destroyer
            { 5, 1 },	// frigate
            { 3, 1 },	// sub
            { 2, 1 },	// transport
            { 1, 1 },	// chopper
        };

    // Ship states: x,y,rotation,sizex*sizey,hits
    private int shipStates[][] = new int[ 6 ][ 5 ];

    // -2 ground, -1 water, -1000 marked miss, 0 carrier, 1 destroyer, 2 frigate, 3 sub, 4 troop, 5 chopper
	// -2000 marked ground or repeated shot, -100 carrier, -101 destroyer, -102 frigate, -103 sub, -104 troop, -105 chopper
    private int grid[][] = new int[ 12 ][ 14 ];
    /**
     * Every random pick here goes through randomBelow and this instance; reseedRandom swaps in a
     * fresh one.
     */
    private Random random = new Random();

    public BattleshipGrid()
    {
        resetBoard();
    }

    /**
     * Returns a value in 0..max-1 for a positive max by taking the remainder of a full-range int
     * and dropping its sign; a zero max would divide by zero, so it logs and returns 0 instead.
     */
    public final int randomBelow( int max )
    {
        if( max == 0 )
        {
            System.out.println( "Sanity check " + max );
            return 0;
        }

        // For example nextInt() = -17 with max 14 gives -17 % 14 = -3, and abs makes it 3.
        return Math.abs( random.nextInt() % max );
    }

    public final void reseedRandom()
    {
        random = new Random();
    }

    /**
     * Takes x as the column (0..13) and y as the row (0..11), but reads grid[y][x]; values out of
     * range throw.
     */
    public final int cellAt( int x, int y )
    {
        return grid[ y ][ x ];
    }

    public final int getShipState( int ship, int value )
    {
        return shipStates[ ship ][ value ];
    }

    /**
     * An index outside 0..5 gives false instead of throwing; for the sub, three hits against a
     * size of 3 make it sunk.
     */
    public final boolean isShipSunk( int ship )
    {
        if( ship < 0 || ship >= shipStates.length )
            return false;

        // Return true if hits are the same as cells
        return (shipStates[ ship ][ 4 ] == shipStates[ ship ][ 3 ]);
    }

    /**
     * Fires at column x, row y and returns the index of the ship hit, or -1 for no hit. A ship
     * cell becomes -100 minus its index, so a hit on the frigate (2) leaves -102 and raises its
     * hit count by one.
     */
    public final int shoot( int x, int y )
    {		
		int target = grid[ y ][ x ];

        // Every negative cell counts as a non-hit: plain water becomes a miss mark, while ground
        // and any cell that already holds a marker (miss, hit or repeat) become -2000 and add no
        // hit.
        if( target < 0 )
        {
            if( target == -1 )
                grid[ y ][ x ] = -1000;	// Mark empty
            else
                grid[ y ][ x ] = -2000;	// Mark ground or repeated shot

            return -1;
        }

        // Good shot, hit a ship.
        // Adjust ship stat for hits taken (4).
        shipStates[ target ][ 4 ]++;

        // Mark hit.
        grid[ y ][ x ] = -100 - target;

        return target;
    }

    /**
     * True only when each of the six ships is sunk; the order of the checks does not change the
     * result.
     */
    public final boolean allShipsSunk()
    {
        if( isShipSunk( CARRIER ) &&
            isShipSunk( FRIGATE ) &&
            isShipSunk( DESTROYER ) &&
            isShipSunk( SUB ) &&
            isShipSunk( CHOPPER ) &&
            isShipSunk( TRANSPORT ) )

            return true;

        return false;
    }

    /**
     * Writes a shot as target[0] = x and target[1] = y, so target needs at least two slots. Cells
     * below -2 are shot markers, so each pick skips them and draws again.
     */
    public final void chooseShot( int[] target )
    {
        int ty = randomBelow( 12 ), tx = randomBelow( 14 );
        int tries = 0;

        while( true )
        {
            // Do we know something is at this location?
            if( grid[ ty ][ tx ] < -2 )
            {
                ty = randomBelow( 12 );
                tx = randomBelow( 14 );
                continue;
            }

            // See if we have too much luck..
            tries++;

			// Prefers a cell whose four neighbours hold no shot markers; on the fifth unmarked
			// candidate it takes that cell even if it touches markers. Only candidates that passed
			// the marker check count toward the five.
			if( tries == 5 || countAdjacentMarked(ty,tx) == 0 )
                break;

            ty = randomBelow( 12 );
            tx = randomBelow( 14 );
        }

        // canPlaceShip puts the chopper only on ground and the other ships only on water, so once
        // the chopper is sunk the search keeps only water or unhit ship cells (-1 or above).
        if( isShipSunk( BattleshipGrid.CHOPPER ) )
        {
            while( true )
            {
                // Do we know something is at this location?
                if( grid[ ty ][ tx ] >= -1 )
                    break;

                ty = randomBelow( 12 );
                tx = randomBelow( 14 );
            }

            target[0] = tx;
            target[1] = ty;
            return;
        }

		else if( isShipSunk(BattleshipGrid.CARRIER) &&
				 isShipSunk(BattleshipGrid.FRIGATE) &&
				 isShipSunk(BattleshipGrid.DESTROYER) &&
				 isShipSunk(BattleshipGrid.SUB) &&
				 isShipSunk(BattleshipGrid.TRANSPORT) )
        {
			System.out.println("Only searching ground");

            // With every water ship sunk only the chopper is left, so the search keeps to unshot
            // ground (-2) or a cell still holding the chopper's index, 5.
            while( true )
            {
				if( grid[ ty ][ tx ] == -2 || grid[ ty ][ tx ] == CHOPPER )
                    break;

                ty = randomBelow( 12 );
                tx = randomBelow( 14 );
            }
            
            target[0] = tx;
            target[1] = ty;
            return;
        }

        // Random target
        while( true )
        {
            // Do we know something is at this location?
            if( grid[ ty ][ tx ] < -2 )
            {
                ty = randomBelow( 12 );
                tx = randomBelow( 14 );
                continue;
            }

            break;
        }

        // Used when neither sinking case applies: the cell from the first loop already passed the
        // marker test, so it is taken as chosen.
        target[0] = tx;
        target[1] = ty;
    }

	/**
	 * Counts the up, down, left and right neighbours that hold a shot marker (below -2), taking
	 * the row first and then the column; edge cells check fewer sides, using the fixed bounds 11
	 * and 13 of the 12 by 14 grid.
	 */
	private int countAdjacentMarked( int y, int x )
	{
		int marks = 0;

		if( y > 0 && grid[ y - 1 ][ x ] < -2 )
			marks++;

		if( y < 11 && grid[ y + 1 ][ x ] < -2 )
			marks++;

		if( x > 0 && grid[ y ][ x - 1 ] < -2 )
			marks++;

		if( x < 13 && grid[ y ][ x + 1 ] < -2 )
			marks++;

		return marks;
	}

    /**
     * Counts the side neighbours still open to a shot, meaning water (-1) or an unhit ship index
     * (0 and up); ground at -2 and all markers are left out. findDamagedTarget uses it to skip hit
     * cells that are boxed in on every side.
     */
    private int countAdjacentUnknown( int y, int x )
    {
        int openCells = 0;

        if( y > 0 && grid[ y - 1 ][ x ] >= -1 )
            openCells++;

        if( y < 11 && grid[ y + 1 ][ x ] >= -1 )
            openCells++;

        if( x > 0 && grid[ y ][ x - 1 ] >= -1 )
            openCells++;

        if( x < 13 && grid[ y ][ x + 1 ] >= -1 )
            openCells++;

        return openCells;
    }

    /**
     * Restores the empty board: each ship gets position -1,-1, rotation 0, zero hits and its cell
     * count, and the whole grid is rebuilt. Must run before ships are placed, since placement only
     * overwrites the footprint cells.
     */
    public final void resetBoard()
    {
        for( int i = 0; i < shipNames.length; i++ )
        {		
            shipStates[ i ][ 0 ] = -1; // x
            shipStates[ i ][ 1 ] = -1; // y
            shipStates[ i ][ 2 ] = 0; // rot

            // Cell count from the footprint, giving 14, 7, 5, 3, 2 and 1 for ships 0 to 5;
            // isShipSunk compares hits against it.
            shipStates[ i ][ 3 ] = (shipSizes[ i ][ 0 ] * shipSizes[ i ][ 1 ]); // size
            shipStates[ i ][ 4 ] = 0; // hits
        }

        // Fill with empty markers
        for( int x = 0; x < 14; x++ )
        {
            for( int y = 0; y < 12; y++ )
            {
                grid[ y ][ x ] = -1;
            }
        }

        // Fill with ground
        for( int x = 0; x < 14; x++ )
        {
            // Rows 10 and 11 become land across all 14 columns, so water ships must fit in rows 0
            // to 9.
            grid[ 10 ][ x ] = -2;
            grid[ 11 ][ x ] = -2;
        }

        // Build tiny islands
        grid[ 0 ][ 0 ] = -2;
        grid[ 1 ][ 0 ] = -2;
        grid[ 0 ][ 1 ] = -2;

        // Second island, a 2 by 2 block at columns 9 and 10, rows 3 and 4; since grid is [y][x],
        // grid[3][10] is column 10, row 3. The first island covers column 0 rows 0-1 and column 1
        // row 0.
        grid[ 3 ][ 9 ] = -2;
        grid[ 4 ][ 9 ] = -2;
        grid[ 3 ][ 10 ] = -2;
        grid[ 4 ][ 10 ] = -2;
    }

    /**
     * Places ships 0 to 5 in order on random spots; each try draws a new column, row and 50/50
     * rotation until canPlaceShip accepts. Earlier ships already fill their cells, so later ones
     * cannot overlap them. Expects a freshly reset board.
     */
    public final void placeShipsRandomly()
    {
        System.out.println( "Populating grid" );

        for( int i = 0; i < shipNames.length; i++ )
        {
            System.out.println( "Placing ship " + shipNames[ i ] + "..." );
            boolean rot = false;

            int x = randomBelow( 14 );
            int y = randomBelow( 12 );

            // Vertical
            if( randomBelow( 2 ) == 0 )
                rot = true;

            while( !canPlaceShip( i, x, y, rot ) )
            {
                x = randomBelow( 14 );
                y = randomBelow( 12 );

                if( randomBelow( 2 ) == 0 )
                    rot = true;
                else
                    rot = false;
            }

            System.out.println( "Placed ship " + shipNames[ i ] );
            placeShip( i, x, y, rot );
        }

        printGrid();
    }

    /**
     * Writes a fixed layout with no canPlaceShip check: the carrier covers rows 2-3 and columns
     * 0-6, and the rotated destroyer covers rows 0-6 of column 8. Run it on a reset board.
     */
    public final void placeShipsFixed()
    {
        placeShip( 0, 0, 2, false );
        placeShip( 1, 8, 0, true );
        placeShip( 2, 0, 5, true );
        // The chopper sits on the ground cell at column 0, row 0.
        placeShip( 5, 0, 0, false );
        placeShip( 3, 11, 8, false );
        placeShip( 4, 9, 9, false );
        printGrid();
    }

    /**
     * Reports whether every footprint cell from (x, y) is still untouched terrain of the right
     * kind: water (-1) for most ships, ground (-2) for the chopper. A footprint that runs past the
     * grid edge throws ArrayIndexOutOfBoundsException, which is caught and turned into false; a
     * horizontal carrier at x = 8, for instance, would need column 14.
     */
    public final boolean canPlaceShip( int ship, int x, int y, boolean rotated )
    {
        int check = -1;

        if( ship == CHOPPER )
            check = -2;

        try
        {
            if( rotated )
            {
                for( int dy = 0; dy < shipSizesRotated[ ship ][ 0 ]; dy++ )
                {
                    for( int dx = 0; dx < shipSizesRotated[ ship ][ 1 ]; dx++ )
                    {
                        if( grid[ y + dy ][ x + dx ] != check )
                            return false;
                    }
                }
                return true;
            }
            else
            {
                for( int dy = 0; dy < shipSizes[ ship ][ 0 ]; dy++ )
                {
                    for( int dx = 0; dx < shipSizes[ ship ][ 1 ]; dx++ )
                    {
                        if( grid[ y + dy ][ x + dx ] != check )
                            return false;
                    }
                }
                return true;
            }
        }
        catch( ArrayIndexOutOfBoundsException e )
        {

        }

        // Reached only when the footprint left the grid.
        return false;
    }

    /**
     * Searches the footprint of each unsunk ship, from its stored position and rotation, for a hit
     * marker that still has an open neighbour, and writes that hit cell's x and y into target.
     * Returns false when no such cell exists, which also covers a ship whose hit cells are all
     * surrounded. Ships are tried in index order, so the carrier's hits come first.
     */
    public final boolean findDamagedTarget( int[] target )
    {
        int shipX, shipY;

        for( int i = 0; i < 6; i++ )
        {
            if( isShipSunk( i ) )
                continue;

            shipX = shipStates[ i ][ 0 ];
            shipY = shipStates[ i ][ 1 ];

            // Vertical will be sized x,y
            if( shipStates[ i ][ 2 ] == 1 )
            {
                for( int dy = 0; dy < shipSizesRotated[ i ][ 0 ]; dy++ )
                {
                    for( int dx = 0; dx < shipSizesRotated[ i ][ 1 ]; dx++ )
                    {
                        // The band -199..-100 picks out hit markers (-100 to -105) and leaves out
                        // miss (-1000) and repeat (-2000) marks.
                        if( (grid[ shipY + dy ][ shipX + dx ] <= -100) &&
                            (grid[ shipY + dy ][ shipX + dx ] > -200) )
                        {
                            // Make sure target has somewhere to move!
                            if( countAdjacentUnknown( shipY + dy, shipX + dx ) > 0 )
                            {
                                target[ 0 ] = shipX + dx;
                                target[ 1 ] = shipY + dy;
                                return true;
                            }
                        }
                    }
                }
            }
            else
            {
                // Horizontal ships are scanned column by column and rotated ones row by row; both
                // orders visit the same cells, and only the cell returned first differs.
                for( int dx = 0; dx < shipSizes[ i ][ 1 ]; dx++ )
                {
                    for( int dy = 0; dy < shipSizes[ i ][ 0 ]; dy++ )
                    {
                        if( (grid[ shipY + dy ][ shipX + dx ] <= -100) &&
                            (grid[ shipY + dy ][ shipX + dx ] > -200) )
                        {
                            // Make sure target has somewhere to move!
                            if( countAdjacentUnknown( shipY + dy, shipX + dx ) > 0 )
                            {
                                target[ 0 ] = shipX + dx;
                                target[ 1 ] = shipY + dy;
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Records the position and rotation in the ship's state, then writes the ship index into each
     * footprint cell. It overwrites whatever was there, so callers check with canPlaceShip first;
     * an out-of-range cell stops the loop without an error.
     */
    public final void placeShip( int ship, int x, int y, boolean rotated )
    {
        shipStates[ ship ][ 1 ] = y;
        shipStates[ ship ][ 0 ] = x;
        shipStates[ ship ][ 2 ] = rotated ? 1 : 0;

        try
        {
            if( rotated )
            {
                for( int dy = 0; dy < shipSizesRotated[ ship ][ 0 ]; dy++ )
                {
                    for( int dx = 0; dx < shipSizesRotated[ ship ][ 1 ]; dx++ )
                    {
                        grid[ y + dy ][ x + dx ] = ship;
                    }
                }
            }
            else
            {
                for( int dy = 0; dy < shipSizes[ ship ][ 0 ]; dy++ )
                {
                    for( int dx = 0; dx < shipSizes[ ship ][ 1 ]; dx++ )
                    {
                        grid[ y + dy ][ x + dx ] = ship;
                    }
                }
            }
        }
        catch( ArrayIndexOutOfBoundsException e )
        {

        }
    }

    /**
     * Logs the board to standard output, each printed line holding one column (x) read down all 12
     * rows, so the output is the grid transposed.
     */
    private void printGrid()
    {
        String gridInfo = "-- Grid ---------------------------------------------------\n";

        for( int x = 0; x < 14; x++ )
        {
            for( int y = 0; y < 12; y++ )
            {
                // Non-negative values get a leading space so they line up under the minus signs of
                // negative ones.
                gridInfo = (grid[ y ][ x ] < 0 ? gridInfo : gridInfo + " ") + Integer.toString( grid[ y ][ x ] );

                if( y < 11 )
                    gridInfo += ",";
            }

            gridInfo += "\n";
        }

        gridInfo += "-----------------------------------------------------------\n";

        System.out.println( gridInfo );
    }

    /**
     * Ship indices into shipNames, shipSizes and shipStates; a ship cell in grid holds this number
     * until it is hit.
     */
    public final static int FRIGATE = 2;

    public final static int DESTROYER = 1;

    public final static int CHOPPER = 5;

    public final static int CARRIER = 0;

    public final static int TRANSPORT = 4;

    public final static int SUB = 3;

    /**
     * Packs the six ship records into 30 bytes, five per ship, in the order row, column, rotation,
     * size, hits (row before column, unlike the array slots). writeByte keeps only the low 8 bits,
     * so an unplaced ship's -1 is stored as 0xFF and reads back as -1 through readByte.
     */
    public final byte[] toByteArray()
    {
        ByteArrayOutputStream byteArrayOut = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream( byteArrayOut );

        try
        {
            for( int i = 0; i < 6; i++ )
            {
                dataOut.writeByte( shipStates[ i ][ 1 ] );	// Y
                dataOut.writeByte( shipStates[ i ][ 0 ] );	// X
                dataOut.writeByte( shipStates[ i ][ 2 ] );	// ROTATION
                dataOut.writeByte( shipStates[ i ][ 3 ] );	// SIZE
                dataOut.writeByte( shipStates[ i ][ 4 ] );	// HITS
            }
        }
        catch( Exception e )
        {
            System.out.println( "shipsToByteArray: " + e.toString() );
        }

        // Returned byte[] array
        return byteArrayOut.toByteArray();
    }

    /**
     * Reverses toByteArray: reads five signed bytes per ship in the same row-first order, then
     * places each ship on the grid from its restored position and rotation. The grid is not reset
     * here and hit markers are not rebuilt from the hit count; only the ship index is written into
     * the cells. Data shorter than 30 bytes stops at the failing read, logs it, and keeps the
     * ships read so far.
     */
    public final void fromByteArray( byte[] shipData )
    {
        DataInputStream dataIn = new DataInputStream( new ByteArrayInputStream( shipData ) );
        System.out.println( "Parsing ship data" );

        try
        {
            for( int i = 0; i < 6; i++ )
            {
                shipStates[ i ][ 1 ] = dataIn.readByte();		// Y
                shipStates[ i ][ 0 ] = dataIn.readByte();		// X
                shipStates[ i ][ 2 ] = dataIn.readByte(); 		// ROATION
                shipStates[ i ][ 3 ] = dataIn.readByte();		// SIZE
                shipStates[ i ][ 4 ] = dataIn.readByte();		// HITS

                boolean rot = false;

                if( shipStates[ i ][ 2 ] == 1 )
                    rot = true;

                placeShip( i, shipStates[ i ][ 0 ], shipStates[ i ][ 1 ], rot );
            }
        }
        catch( Exception e )
        {
            System.out.println( "shipsFromByteArray: " + e.toString() );
        }
    }
}
