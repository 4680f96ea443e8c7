/*
 * Keeps a pet's five stats on a 0..1000000 scale, decays them on a background thread, raises or
 * lowers them from game results and used items, and derives a focus index from them. start runs
 * run on its own thread, which calls tick and so simulate once every tickInterval milliseconds
 * until stop clears the thread field. Many stat changes end in updateFocus, which rereads the
 * stats, gender and petName. save and load move the whole state through Storage under the key
 * "simdata". For a pet with a gender, deserialize replays the ticks missed since lastSimTime,
 * unless pause marked the record to shift its clocks forward instead.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class Pet implements Runnable
{

	/**
	 * Entries 0 to 4 follow the same order as the focus values updateFocus assigns from the name
	 * words rank, lead, battle, morale and weak.
	 */
	public static final String statPaths[] =
	{ "/rank", "/leader_low", "/battle_low", "/morale_low", "/weak" };
	/**
	 * Milliseconds between ticks, used by Thread.sleep in run, to size the decay rates and to
	 * count catch-up ticks. The decay fields are computed once in the constructor, so changing
	 * this later does not rescale them.
	 */
	private int tickInterval = 20000;
	private boolean paused = false;
	private Thread thread = null;
	/**
	 * Holds 0 to 4, set by updateFocus, setGender and reset. serialize does not write it, so after
	 * load it keeps its value until updateFocus runs.
	 */
	public int focus = 0;
	public String petName = "";
	private int age = 0;
	private int weight = 0;
	/**
	 * -1 means no gender yet; hasGender, updateFocus and the catch-up in deserialize test for it.
	 */
	public int gender = -1;
	/**
	 * All stats use a 0..1000000 scale.
	 */
	private int readiness = 200000;
	private int rank = 100000;
	private int leadership = 300000;
	private int strength = 200000;
	private int morale = 500000;
	public int money = 0;
	/**
	 * Per-tick amounts set in the constructor; simulate subtracts half of each per tick.
	 */
	private int readinessDecay = 0;
	private int strengthDecay = 0;
	private int leadershipDecay = 0;
	private int moraleDecay = 0;
	private long bornTime = 0l;
	private long lastSimTime = 0l;
	/**
	 * isHatched compares lastSimTime with this, and getAgeText measures age from it.
	 */
	private long hatchedTime = 0l;
	/**
	 * Set by pause and then saved, so the next deserialize shifts the three clocks instead of
	 * catching up.
	 */
	private boolean resetPending = false;
	private boolean hadFirstFeeding = false;
	/**
	 * Count per slot, where the slot index is the item's position in game.shopItems; serialize and
	 * deserialize always handle exactly 40 slots.
	 */
	private int inventory[] = new int[40]; // For now 40 items max in a store.
	private GameContext game = null;
	public boolean focusEnabled = false;
	/**
	 * Read by isUnderAttack and not stored by serialize.
	 */
	public boolean attackPossible = false;

	public Pet( GameContext game )
	{
		this.game = game;
		bornTime = System.currentTimeMillis();
		hatchedTime = bornTime;

		// Simulate decay rates based on the selected values.
		readinessDecay = 1000000 / ( ( 86400000 * 2 ) / tickInterval );
		strengthDecay = 1000000 / ( ( 86400000 * 3 ) / tickInterval );
		leadershipDecay = 1000000 / ( ( 86400000 * 3 ) / tickInterval );
		moraleDecay = 1000000 / ( ( 86400000 * 14 ) / tickInterval );

		for ( int item = 0; item < inventory.length; item++ )
		{
			inventory[ item ] = 0;
		}
	}

	// This function simulates one tick of the time scale.
	// E.g. if tickInterval is 30 minutes, this function will simulate
	// a 30 minute adjustment in the characteristics.
	private void tick()
	{
		simulate( 1, 0 );
	}

	public final boolean isUnderAttack()
	{

		// Returns true only when attackPossible is set and game.randomInt(3) returns less than 1;
		// the value is printed on every call.
		int rn = game.randomInt( 3 );
		System.out.println( "@@ UnderAttack() Random value generated: " + rn );
		if ( rn < 1 && attackPossible == true )
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	public final void setAttackPossible( boolean attackIndicator )
	{
		attackPossible = attackIndicator;

		System.out.println( "AttackPossible Vale set to: " + attackPossible );
	}

	/**
	 * A ticks value of 1 or less, including 0, applies one half-step. Larger values apply one
	 * half-step per tick, so at the default interval morale loses 8 per tick.
	 */
	private void simulate( int ticks, long ct )
	{
		if ( game.debugLog )
		{
			game.log( "PetSimulation.simulate(" + ticks + ")", false );
		}

		// Simulate from the time that has gone by since the last sim.
		if ( ticks > 1 )
		{
			// Each tick takes half the per-tick decay, so 180 ticks cost readiness 180 * 57 =
			// 10260.
			for ( int i = 0; i < ticks; i++ )
			{
				morale -= ( moraleDecay / 2 );
				readiness -= ( readinessDecay / 2 );
				strength -= ( strengthDecay / 2 );
				leadership -= ( leadershipDecay / 2 );
			}
		}
		else
		{
			morale -= ( moraleDecay / 2 );
			readiness -= ( readinessDecay / 2 );
			strength -= ( strengthDecay / 2 );
			leadership -= ( leadershipDecay / 2 );
		}

		// Simulate the effects of overall morale.
		if ( rank < 200000 && strength < 300000 && leadership < 300000
				&& readiness < 300000 )
		{
			// This extra full morale step runs once per call, regardless of ticks. With the
			// default stats it applies from the first tick, since leadership drops from 300000 to
			// 299962, below its 300000 limit.
			morale -= moraleDecay;
		}

		// Ensure no stat value go negative.
		if ( rank < 0 )
		{
			// Only the lower bound is enforced, since every change above subtracts.
			rank = 0;
		}
		if ( readiness < 0 )
		{
			readiness = 0;
		}
		if ( strength < 0 )
		{
			strength = 0;
		}
		if ( leadership < 0 )
		{
			leadership = 0;
		}
		if ( morale < 0 )
		{
			morale = 0;
		}

		updateFocus();
	}

	/**
	 * The checks go in order morale, strength, leadership, readiness and stop at the first stat at
	 * or below its threshold, so that order decides ties; rank is never considered. With the
	 * default stats morale is exactly 500000, giving 3. A pet without gender gets 0, and when
	 * focusEnabled is set an exact name match overrides both.
	 */
	public final void updateFocus()
	{

		// Default to no focus.
		focus = 0;

		// Determine focus
		if ( morale <= 500000 )
		{
			focus = 3;
		}
		else if ( strength <= 400000 )
		{
			focus = 4;
		}
		else if ( leadership <= 400000 )
		{
			focus = 1;
		}
		else if ( readiness <= 500000 )
		{
			focus = 2;
		}

		// if we don't have a gender, then set to hatching
		if ( ! hasGender() )
		{
			focus = 0;
		}

		// Forcibly set the focus from the pet's name.
		if ( focusEnabled )
		{
			if ( petName.equals( "rank" ) )
			{
				focus = 0;
			}
			else if ( petName.equals( "lead" ) )
			{
				focus = 1;
			}
			else if ( petName.equals( "battle" ) )
			{
				focus = 2;
			}
			else if ( petName.equals( "morale" ) )
			{
				focus = 3;
			}
			else if ( petName.equals( "weak" ) )
			{
				focus = 4;
			}
		}
	}

	/**
	 * stop only clears the field, so the old thread leaves its loop after its current sleep while
	 * start makes a new one. save runs before start, so the stored record holds the fresh state
	 * with resetPending false.
	 */
	public final void reset()
	{
		this.stop();
		System.out.println( "Resetting pet." );

		focus = 0;
		petName = "";
		age = 0;
		weight = 0;
		gender = - 1;
		readiness = 200000;
		rank = 100000;
		leadership = 300000;
		strength = 200000;
		morale = 500000;
		money = 0;
		hadFirstFeeding = false;
		resetPending = false;
		bornTime = System.currentTimeMillis();
		hatchedTime = bornTime;
		// With lastSimTime at 0, isHatched stays false until the new thread's first pass stamps
		// the current time.
		lastSimTime = 0;

		for ( int i = 0; i < inventory.length; i++ )
		{
			inventory[ i ] = 0;
		}

		save();

		this.start();
	}

	/**
	 * won marks a win. A win adds score*1000 to rank, (score/2)*1000 to strength and
	 * score*2000 to leadership, each capped at 1000000. A loss takes 100000 from rank and
	 * strength, floored at 0, while leadership still rises by score*1000.
	 */
	public final void applyBattleResult( int resultScore, boolean won )
	{
		System.out.println( "battleships results-> amount: " + resultScore + ", success: " + won );
		// Example: a win with resultScore 7 adds 7000 to rank, (7 / 2) * 1000 = 3000 to strength
		// after integer division, and 14000 to leadership. Neither branch calls updateFocus.
		if ( won == true )
		{
			System.out.println( "RANK: before... " + rank + ", " + this.getRankPercent( 100 ) + "%" );
			rank = rank + ( resultScore * 1000 );
			if ( rank > 1000000 )
			{
				rank = 1000000;
			}
			System.out.println( "RANK: after... " + rank + ", " + this.getRankPercent( 100 ) + "%\n" );

			System.out.println( "STRENGTH: before... " + strength + ", " + this.getStrengthPercent( 100 ) + "%" );
			strength = strength + ( ( resultScore / 2 ) * 1000 );
			if ( strength > 1000000 )
			{
				strength = 1000000;
			}
			System.out.println( "STRENGTH: after... " + strength + ", " + this.getStrengthPercent( 100 ) + "%\n" );

			System.out.println( "LEADERSHIP: before... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%" );
			leadership = leadership + ( ( resultScore * 2 ) * 1000 );
			if ( leadership > 1000000 )
			{
				leadership = 1000000;
			}
			System.out.println( "LEADERSHIP: after... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%\n" );
		}
		else
		{
			System.out.println( "RANK: before... " + rank + ", " + this.getRankPercent( 100 ) + "%" );
			// penalty for loosing, not based on resultScore
			rank = rank - 100000;
			if ( rank < 0 )
			{
				rank = 0;
			}
			System.out.println( "RANK: after... " + rank + ", " + this.getRankPercent( 100 ) + "%\n" );

			System.out.println( "STRENGTH: before... " + strength + ", " + this.getStrengthPercent( 100 ) + "%" );
			// penalty for loosing
			strength = strength - 100000;
			if ( strength < 0 )
			{
				strength = 0;
			}
			System.out.println( "STRENGTH: after... " + strength + ", " + this.getStrengthPercent( 100 ) + "%\n" );

			System.out.println( "LEADERSHIP: before... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%" );
			leadership = leadership + ( resultScore * 1000 );
			if ( leadership > 1000000 )
			{
				leadership = 1000000;
			}
			System.out.println( "LEADERSHIP: after... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%\n" );

		}

	}

	/**
	 * Strength and readiness rise whatever the result; only the direction of leadership depends on
	 * won. Integer division drops remainders: resultScore 23 gives strength +5000, leadership plus
	 * or minus 4000 and readiness +3000, and any score under 4 changes nothing.
	 */
	public final void applyDefenceResult( int resultScore, boolean won )
	{
		System.out.println( "Defence results-> amount: " + resultScore + ", success: " + won );

		System.out.println( "STRENGTH: before... " + strength + ", " + this.getStrengthPercent( 100 ) + "%" );
		strength = strength + ( ( resultScore / 4 ) * 1000 );
		if ( strength > 1000000 )
		{
			strength = 1000000;
		}
		System.out.println( "STRENGTH: after... " + strength + ", " + this.getStrengthPercent( 100 ) + "%\n" );

		System.out.println( "LEADERSHIP: before... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%" );
		if ( won == true )
		{
			leadership = leadership + ( ( resultScore / 5 ) * 1000 );
			if ( leadership > 1000000 )
			{
				leadership = 1000000;
			}
		}
		else
		{
			leadership = leadership - ( ( resultScore / 5 ) * 1000 );
			if ( leadership < 0 )
			{
				leadership = 0;
			}
		}
		System.out.println( "LEADERSHIP: after... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%\n" );

		System.out.println( "READINESS: before... " + readiness + ", " + this.getReadinessPercent( 100 ) + "%" );
		readiness = readiness + ( ( resultScore / 6 ) * 1000 );
		if ( readiness > 1000000 )
		{
			readiness = 1000000;
		}
		System.out.println( "READINESS: after... " + readiness + ", " + this.getReadinessPercent( 100 ) + "%\n" );

		this.updateFocus();
	}

	/**
	 * Each point of resultScore is worth 1000 on every stat touched. Strength and morale gain
	 * whether or not the game was won, while readiness gains or loses. Example: 12 points on a
	 * loss take readiness down by 12000, floored at 0.
	 */
	public final void applyMineSweeperResult( int resultScore, boolean won )
	{
		System.out.println( "mineSweeper results-> amount: " + resultScore + " ,success: " + won );

		System.out.println( "STRENGTH: before... " + strength + ", " + this.getStrengthPercent( 100 ) + "%" );
		strength = strength + ( resultScore * 1000 );
		if ( strength > 1000000 )
		{
			strength = 1000000;
		}
		System.out.println( "STRENGTH: after... " + strength + ", " + this.getStrengthPercent( 100 ) + "%\n" );

		System.out.println( "READINESS: before... " + readiness + ", " + this.getReadinessPercent( 100 ) + "%" );
		if ( won == true )
		{
			readiness = readiness + ( resultScore * 1000 );
			if ( readiness > 1000000 )
			{
				readiness = 1000000;
			}
		}
		else
		{
			readiness = readiness - ( resultScore * 1000 );
			if ( readiness < 0 )
			{
				readiness = 0;
			}
		}
		System.out.println( "READINESS: after... " + readiness + ", " + this.getReadinessPercent( 100 ) + "%\n" );

		System.out.println( "MORALE: before... " + morale + ", " + this.getMoralePercent( 100 ) + "%" );
		morale = morale + ( resultScore * 1000 );
		if ( morale > 1000000 )
		{
			morale = 1000000;
		}
		System.out.println( "MORALE: after... " + morale + ", " + this.getMoralePercent( 100 ) + "%\n" );

		this.updateFocus();
	}

	/**
	 * Rank moves by a fixed 200000 up or 100000 down, whatever resultScore is. Leadership and
	 * morale move by whole multiples of 30 points, so 95 gives 3000 and anything under 30 gives 0.
	 * Focus is not recomputed here.
	 */
	public final void applyDesertRescueResult( int resultScore, boolean won )
	{
		System.out.println( "desertRescue results-> amount: " + resultScore + " ,success: " + won );

		System.out.println( "RANK: before... " + rank + ", " + this.getRankPercent( 100 ) + "%" );
		if ( won == true )
		{
			rank = rank + 200000;
			if ( rank > 1000000 )
			{
				rank = 1000000;
			}
		}
		else
		{
			rank = rank - 100000;
			if ( rank < 0 )
			{
				rank = 0;
			}
		}
		System.out.println( "RANK: after... " + rank + ", " + this.getRankPercent( 100 ) + "%\n" );

		System.out.println( "LEADERSHIP: before... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%" );
		if ( won == true )
		{
			leadership = leadership + ( ( resultScore / 30 ) * 1000 );
			if ( leadership > 1000000 )
			{
				leadership = 1000000;
			}
		}
		else
		{
			leadership = leadership - ( ( resultScore / 30 ) * 1000 );
			if ( leadership < 0 )
			{
				leadership = 0;
			}
		}
		System.out.println( "LEADERSHIP: after... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%\n" );

		System.out.println( "MORALE: before... " + morale + ", " + this.getMoralePercent( 100 ) + "%" );
		if ( won == true )
		{
			morale = morale + ( ( resultScore / 30 ) * 1000 );
			if ( morale > 1000000 )
			{
				morale = 1000000;
			}
		}
		else
		{
			morale = morale - ( ( resultScore / 30 ) * 1000 );
			if ( morale < 0 )
			{
				morale = 0;
			}
		}
		System.out.println( "MORALE: after... " + morale + ", " + this.getMoralePercent( 100 ) + "%\n" );
	}

	/**
	 * val must not be null, since equals is called on it. One exact name also sets money to 50000,
	 * rank to 1000000 and readiness, strength and leadership to 0, without calling updateFocus.
	 */
	public final void setName( String val )
	{
		petName = val;

		if ( val.equals( "badbabu" ) )
		{
			money = 50000;
			readiness = 0;
			rank = 1000000;
			strength = 0;
			leadership = 0;
		}
	}

	/**
	 * Sets focus to 0 directly without running updateFocus, so the stat-based focus returns on the
	 * next call that runs it.
	 */
	public final void setGender( int g )
	{
		gender = g;
		focus = 0;

	}

	/**
	 * Counts from hatchedTime and drops the leftover seconds: 93784 elapsed seconds give 1d 2h 3m.
	 */
	public final String getAgeText()
	{
		if ( ! isHatched() )
		{
			return "Not born yet";
		}

		long seconds = ( System.currentTimeMillis() - hatchedTime ) / 1000;
		long days = seconds / 86400;
		seconds = seconds - ( days * 86400 );
		long hours = seconds / 3600;
		seconds = seconds - ( hours * 3600 );
		long minutes = seconds / 60;
		return "" + days + "d " + hours + "h " + minutes + "m";
	}

	/**
	 * Example: rank 250000 with max 100 gives 25. rank * max must stay within int range, so a
	 * max above 2147 can overflow at a full stat.
	 */
	public final int getRankPercent( int max )
	{
		return ( ( rank * max ) / 1000000 );
	}

	/**
	 * percent is a percentage, so 45 gives 450000. It is not clamped, and 1000000 * percent
	 * overflows above 2147.
	 */
	public final void setRank( int percent )
	{
		System.out.println( "statRank Before: " + getRankPercent( 100 ) );
		rank = ( ( 1000000 * percent ) / 100 );
		System.out.println( "statRank After: " + getRankPercent( 100 ) );
	}

	/**
	 * Uses the same scaling as getRankPercent: readiness 200000 with max 100 gives 20.
	 */
	public final int getReadinessPercent( int max )
	{
		return ( ( readiness * max ) / 1000000 );
	}

	public final int getStrengthPercent( int max )
	{
		return ( ( strength * max ) / 1000000 );
	}

	public final int getLeadershipPercent( int max )
	{
		return ( ( leadership * max ) / 1000000 );
	}

	public final int getMoralePercent( int max )
	{
		return ( ( morale * max ) / 1000000 );
	}

	/**
	 * val is in percentage points, so 5 adds 50000; above 2147 the product 1000000 * val
	 * overflows. These add methods apply only the upper cap, so a negative val can leave the stat
	 * below 0 until the next simulate clamps it.
	 */
	private void addMorale( int val )
	{
		morale = morale + ( ( 1000000 * val ) / 100 );
		if ( morale > 1000000 )
		{
			morale = 1000000;
		}
		this.updateFocus();
	}

	private void addRank( int val )
	{
		rank = rank + ( ( 1000000 * val ) / 100 );
		if ( rank > 1000000 )
		{
			rank = 1000000;
		}
		this.updateFocus();
	}

	private void addStrength( int val )
	{
		strength = strength + ( ( 1000000 * val ) / 100 );
		if ( strength > 1000000 )
		{
			strength = 1000000;
		}
		this.updateFocus();
	}

	private void addLeadership( int val )
	{
		leadership = leadership + ( ( 1000000 * val ) / 100 );
		if ( leadership > 1000000 )
		{
			leadership = 1000000;
		}
		this.updateFocus();
	}

	private void addReadiness( int val )
	{
		readiness = readiness + ( ( 1000000 * val ) / 100 );
		if ( readiness > 1000000 )
		{
			readiness = 1000000;
		}
		this.updateFocus();
	}

	/**
	 * A freshly built Pet has lastSimTime 0, so this stays false until the first pass of run or
	 * deserialize stores the current time.
	 */
	public final boolean isHatched()
	{
		if ( lastSimTime >= hatchedTime )
		{
			return true;
		}

		return false;
	}

	/**
	 * The saved record carries resetPending true. The next deserialize then slides bornTime,
	 * hatchedTime and lastSimTime forward by the time away, and no catch-up ticks run. The thread
	 * ends after its current sleep.
	 */
	public final void pause()
	{
		resetPending = true;
		save();
		this.stop();
	}

	public final void addMoney( int val )
	{
		money += val;
	}

	/**
	 * catalogItem must be 0 to 39, or the array access throws ArrayIndexOutOfBoundsException.
	 * money is reduced by price with no lower bound.
	 */
	public final void buyItem( int catalogItem, int price )
	{
		money -= price;
		inventory[ catalogItem ] += 1;
	}

	public final int getItemCount( int catalogItem )
	{
		return inventory[ catalogItem ];
	}

	/**
	 * Only owned slots are looked up in game.shopItems, and names are compared case-insensitively
	 * after trimming. The first match's count is returned.
	 */
	public final int getItemCountByName( String itemName )
	{
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				ShopItem r = ( ShopItem ) game.shopItems.elementAt( item );

				if ( ( r.name.toLowerCase() ).trim().equals( itemName.toLowerCase().trim() ) )
				{
					return inventory[ item ];
				}
			}
		}

		// If we have no matches
		return 0;
	}

	/**
	 * Changes only slots already above 0, so it cannot add an item not yet owned. Every matching
	 * slot is set, and a newCount of 0 drops the item from the owned list.
	 */
	public final void setItemCount( String itemName, int newCount )
	{
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				ShopItem r = ( ShopItem ) game.shopItems.elementAt( item );

				if ( ( r.name.toLowerCase() ).trim().equals( itemName.toLowerCase().trim() ) )
				{
					inventory[ item ] = newCount;
				}
			}
		}

	}

	/**
	 * nth counts owned slots from 0. With counts 0, 2, 0, 1 in the first four slots, nth 0 is slot
	 * 1 and nth 1 is slot 3. Returns null when fewer than nth + 1 slots are owned.
	 */
	public final ShopItem getOwnedItem( int nth )
	{
		int ownedSeen = 0;
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				ownedSeen++;

				if ( ownedSeen - 1 == nth )
				{
					return ( ShopItem ) game.shopItems.elementAt( item );
				}
			}
		}

		return null;
	}

	/**
	 * Walks the slots in the same order as getOwnedItem, so both agree on nth. A missing nth
	 * returns 0, the same value as the first slot.
	 */
	public final int getOwnedItemSlot( int nth )
	{
		int ownedSeen = 0;
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				ownedSeen++;

				if ( ownedSeen - 1 == nth )
				{
					return item;
				}
			}
		}

		return 0;
	}

	public final int getOwnedItemCount()
	{
		int count = 0;

		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				count += 1;
			}
		}

		return count;
	}

	/**
	 * An item is used up only when its multiple flag is set. Its fields go to the add methods as
	 * percentage points, and the count left in that slot is returned.
	 */
	public final int useItem( int nth )
	{
		// Both lookups use the same nth, so they name the same slot. An item without the multiple
		// flag leaves both counts and stats unchanged.
		ShopItem itemUsed = this.getOwnedItem( nth );
		int slotUsed = this.getOwnedItemSlot( nth );

		// When nth matches no owned item, slotUsed is 0; with slot 0 empty, the call returns 0
		// without changing anything.
		if ( inventory[ slotUsed ] > 0 )
		{
			if ( itemUsed.multiple )
			{
				inventory[ slotUsed ] -= 1;
				addMorale( itemUsed.morale );
				addStrength( itemUsed.strength );
				addLeadership( itemUsed.leadership );
				addReadiness( itemUsed.readiness );
				addRank( ( itemUsed.rank ) );
			}
		}

		this.updateFocus();

		return inventory[ slotUsed ];
	}

	/**
	 * The thread field doubles as the loop's run token, so calling start while a thread is set
	 * does nothing.
	 */
	public final void start()
	{
		if ( thread == null )
		{
			thread = new Thread( this );
			thread.start();
		}
	}

	/**
	 * Does not interrupt the thread; the loop in run exits when it next compares the field, up to
	 * tickInterval later.
	 */
	public final void stop()
	{
		thread = null;
	}

	/**
	 * lastSimTime is stamped before each tick, which is what makes isHatched true after the first
	 * pass. An interrupt only shortens the sleep, while any other exception ends the loop without
	 * output.
	 */
	public final void run()
	{
		try
		{
			Thread thisThread = Thread.currentThread();
			while ( thread == thisThread )
			{
				if ( ! paused )
				{
					lastSimTime = System.currentTimeMillis();

					tick();
					if ( game.collectGarbage )
					{
						System.gc();
					}
				}
				try
				{
					Thread.sleep( tickInterval );
				}
				catch ( InterruptedException ie )
				{
				}
			}
		}
		catch ( Exception e )
		{
		}
	}

	/**
	 * Field order here must match deserialize exactly. The record is 224 bytes plus the name's
	 * modified UTF-8 length, e.g. 227 for a three-letter ASCII name. That is 2 bytes of length
	 * prefix, eight ints, three longs, two booleans, the money int and 40 inventory ints. focus,
	 * focusEnabled and attackPossible are not stored.
	 */
	private byte[] serialize()
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );

		try
		{
			dos.writeUTF( petName );
			dos.writeInt( age );
			dos.writeInt( gender );
			dos.writeInt( weight );
			dos.writeInt( readiness );
			dos.writeInt( rank );
			dos.writeInt( leadership );
			dos.writeInt( strength );
			dos.writeInt( morale );
			dos.writeLong( bornTime );
			dos.writeLong( lastSimTime );
			dos.writeLong( hatchedTime );
			dos.writeBoolean( resetPending );
			dos.writeBoolean( hadFirstFeeding );
			dos.writeInt( money );

			for ( int i = 0; i < 40; i++ )
			{
				dos.writeInt( inventory[ i ] );
			}
		}
		catch ( Exception e )
		{
		}

		return baos.toByteArray();
	}

	/**
	 * A read that fails partway keeps the fields already read and leaves the rest as they were.
	 * inventory is the exception: it is replaced before its slots are read.
	 */
	private void deserialize( byte data[] )
	{
		if ( data == null )
		{
			return;
		}

		DataInputStream dis = new DataInputStream(
				new ByteArrayInputStream( data ) );

		try
		{
			petName = dis.readUTF();
			age = dis.readInt();
			gender = dis.readInt();
			weight = dis.readInt();
			readiness = dis.readInt();
			rank = dis.readInt();
			leadership = dis.readInt();
			strength = dis.readInt();
			morale = dis.readInt();
			bornTime = dis.readLong();
			lastSimTime = dis.readLong();
			hatchedTime = dis.readLong();
			resetPending = dis.readBoolean();
			hadFirstFeeding = dis.readBoolean();
			money = dis.readInt();

			inventory = new int[ 40 ]; // For now 40 items max in a store.
			for ( int i = 0; i < 40; i++ )
			{
				inventory[ i ] = dis.readInt();
			}
		}
		catch ( Exception e )
		{
		}

		if ( game.debugLog )
		{
			game.log( this.toString(), false );
		}

		// Do we need to adjust the birth date?
		if ( resetPending )
		{
			// Example: saved by pause and loaded one hour later, all three clocks move forward by
			// 3600000 ms. getAgeText then shows no gain, and the catch-up below sees almost no
			// elapsed time.
			long sinceSim = ( System.currentTimeMillis() - lastSimTime );
			bornTime += sinceSim;
			lastSimTime += sinceSim;
			hatchedTime += sinceSim;
			resetPending = false;
		}

		// Has the pet already hatched? E.g. do we need to catch up?
		if ( gender != - 1 ) // Okay, has hatched but doesn't know it yet.
		{
			// Determine how much time has past and catch-up the stats
			long timePast = ( System.currentTimeMillis() - lastSimTime );
			// One hour since the last sim gives 3600000 / 20000 = 180 ticks, while a gap under one
			// interval runs nothing.
			if ( timePast >= tickInterval )
			{
				// We've hatched, so time to catch up calculations.
				// Lets calculate the ticks as integers not longs.
				int ticks = ( int ) ( timePast / tickInterval );
				simulate( ticks, lastSimTime );
			}
		}

		// Set to now whether or not catch-up ran, so the next save and catch-up measure from this
		// load.
		lastSimTime = System.currentTimeMillis();
	}

	/**
	 * Nothing changes when no "simdata" record exists; errors are printed, not thrown.
	 */
	public final void load()
	{
		if ( game.debugLog )
		{
			game.log( "PetSimulation.load()", false );
		}

		try
		{
			if ( Storage.exists( "simdata" ) )
			{
				deserialize( Storage.read( "simdata" ) );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * Writes the full serialize output under the same key load reads; errors are printed, not
	 * thrown.
	 */
	public final void save()
	{
		if ( game.debugLog )
		{
			game.log( "PetSimulation.save()", false );
		}
		try
		{
			Storage.write( this.serialize(), "simdata" );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * The labels differ from the fields: Happiness prints readiness, Hunger prints rank and Health
	 * prints morale. Leadership and inventory are left out.
	 */
	public final String toString()
	{
		String s = "";
		s += "Name: " + petName + "\n";
		s += "Age: " + age + "\n";
		s += "Gender: " + gender + "\n";
		s += "Weight: " + weight + "\n";
		s += "Happiness: " + readiness + "\n";
		s += "Hunger: " + rank + "\n";
		s += "Strength: " + strength + "\n";
		s += "Health: " + morale + "\n";
		s += "Born @ " + bornTime + "\n";
		s += "Hatched @ " + hatchedTime + "\n";
		s += "Last Sim @ " + lastSimTime + "\n";
		s += "HadFirstFeeding: " + hadFirstFeeding + "\n";
		s += "Money: " + money;
		return s;
	}

	public final boolean hasGender()
	{
		if ( gender == - 1 )
		{
			return false;
		}
		else
		{
			return true;
		}
	}
}
