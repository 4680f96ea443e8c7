import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

public final class Pet implements Runnable
{

	public static final String statPaths[] =
	{ "/rank", "/leader_low", "/battle_low", "/morale_low", "/weak" };
	private int tickInterval = 20000;
	private boolean paused = false;
	private Thread thread = null;
	public int focus = 0;
	public String petName = "";
	private int age = 0;
	private int weight = 0;
	public int gender = -1;
	/**
	 * Happiness is shown and logged as readiness, hunger as rank and health as morale. All stats
	 * use a 0..1000000 scale.
	 */
	private int happiness = 200000;
	private int hunger = 100000;
	private int leadership = 300000;
	private int strength = 200000;
	private int health = 500000;
	public int money = 0;
	private int happinessDecay = 0;
	private int strengthDecay = 0;
	private int leadershipDecay = 0;
	private int healthDecay = 0;
	private long bornTime = 0l;
	private long lastSimTime = 0l;
	private long hatchedTime = 0l;
	private boolean resetPending = false;
	private boolean hadFirstFeeding = false;
	private int inventory[] = new int[40]; // For now 40 items max in a store.
	private GameContext game = null;
	public boolean focusEnabled = false;
	public boolean attackPossible = false;

	public Pet( GameContext game )
	{
		this.game = game;
		bornTime = System.currentTimeMillis();
		hatchedTime = bornTime;

		// Simulate decay rates based on the selected values.
		happinessDecay = 1000000 / ( ( 86400000 * 2 ) / tickInterval );
		strengthDecay = 1000000 / ( ( 86400000 * 3 ) / tickInterval );
		leadershipDecay = 1000000 / ( ( 86400000 * 3 ) / tickInterval );
		// 86400000 * 14 = 1209600000 still fits in an int, giving 1000000 / 60480 = 16 per tick.
		healthDecay = 1000000 / ( ( 86400000 * 14 ) / tickInterval );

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

	/**
	 * This is true only when attackPossible is set and the random value is below 1.
	 */
	public final boolean isUnderAttack()
	{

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

	private void simulate( int ticks, long ct )
	{
		if ( game.debugLog )
		{
			game.log( "PetSimulation.simulate(" + ticks + ")", false );
		}
		Calendar calNow = Calendar.getInstance();

		// Simulate from the time that has gone by since the last sim.
		if ( ticks > 1 )
		{
			calNow.setTime( new Date( ct ) );
			calNow.get( Calendar.HOUR_OF_DAY );
			calNow.get( Calendar.MINUTE );
			calNow.get( Calendar.SECOND );

			// Each tick takes half the per-tick decay, so 180 ticks cost happiness 180 * 57 =
			// 10260.
			for ( int i = 0; i < ticks; i++ )
			{
				health -= ( healthDecay / 2 );
				happiness -= ( happinessDecay / 2 );
				strength -= ( strengthDecay / 2 );
				leadership -= ( leadershipDecay / 2 );
			}
		}
		else
		{
			health -= ( healthDecay / 2 );
			happiness -= ( happinessDecay / 2 );
			strength -= ( strengthDecay / 2 );
			leadership -= ( leadershipDecay / 2 );
		}

		// Simulate the effects of overall health.
		if ( hunger < 200000 && strength < 300000 && leadership < 300000
				&& happiness < 300000 )
		{
			health -= healthDecay;
		}

		// Ensure no stat value go negative.
		if ( hunger < 0 )
		{
			hunger = 0;
		}
		if ( happiness < 0 )
		{
			happiness = 0;
		}
		if ( strength < 0 )
		{
			strength = 0;
		}
		if ( leadership < 0 )
		{
			leadership = 0;
		}
		if ( health < 0 )
		{
			health = 0;
		}

		updateFocus();
	}

	public final void updateFocus()
	{

		Calendar.getInstance();

		// Default to no focus.
		focus = 0;

		// Determine focus
		if ( health <= 500000 )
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
		else if ( happiness <= 500000 )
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
	 * stop() only clears the thread field, so the old thread leaves its loop after its current
	 * sleep. start() then makes a new thread because the field is null. Saving first means the
	 * stored record holds the defaults.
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
		happiness = 200000;
		hunger = 100000;
		leadership = 300000;
		strength = 200000;
		health = 500000;
		money = 0;
		hadFirstFeeding = false;
		resetPending = false;
		bornTime = System.currentTimeMillis();
		hatchedTime = bornTime;
		lastSimTime = 0;

		for ( int i = 0; i < inventory.length; i++ )
		{
			inventory[ i ] = 0;
		}

		save();

		this.start();
	}

	/**
	 * experiment marks a win. A win adds score*1000 to rank, (score/2)*1000 to strength and
	 * score*2000 to leadership, each capped at 1000000. A loss takes 100000 from rank and
	 * strength, floored at 0, while leadership still rises by score*1000.
	 */
	public final void applyBattleResult( int resultScore, boolean experiment )
	{
		System.out.println( "battleships results-> amount: " + resultScore + ", success: " + experiment );
		if ( experiment == true )
		{
			System.out.println( "RANK: before... " + hunger + ", " + this.getRankPercent( 100 ) + "%" );
			hunger = hunger + ( resultScore * 1000 );
			if ( hunger > 1000000 )
			{
				hunger = 1000000;
			}
			System.out.println( "RANK: after... " + hunger + ", " + this.getRankPercent( 100 ) + "%\n" );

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
			System.out.println( "RANK: before... " + hunger + ", " + this.getRankPercent( 100 ) + "%" );
			// penalty for loosing, not based on resultScore
			hunger = hunger - 100000;
			if ( hunger < 0 )
			{
				hunger = 0;
			}
			System.out.println( "RANK: after... " + hunger + ", " + this.getRankPercent( 100 ) + "%\n" );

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

	public final void applyDefenceResult( int resultScore, boolean experiment )
	{
		System.out.println( "Defence results-> amount: " + resultScore + ", success: " + experiment );

		System.out.println( "STRENGTH: before... " + strength + ", " + this.getStrengthPercent( 100 ) + "%" );
		// Division comes before scaling, so scores below 4 add nothing, and 7 adds 1000.
		strength = strength + ( ( resultScore / 4 ) * 1000 );
		if ( strength > 1000000 )
		{
			strength = 1000000;
		}
		System.out.println( "STRENGTH: after... " + strength + ", " + this.getStrengthPercent( 100 ) + "%\n" );

		System.out.println( "LEADERSHIP: before... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%" );
		if ( experiment == true )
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

		System.out.println( "READINESS: before... " + happiness + ", " + this.getReadinessPercent( 100 ) + "%" );
		happiness = happiness + ( ( resultScore / 6 ) * 1000 );
		if ( happiness > 1000000 )
		{
			happiness = 1000000;
		}
		System.out.println( "READINESS: after... " + happiness + ", " + this.getReadinessPercent( 100 ) + "%\n" );

		this.updateFocus();
	}

	public final void applyMineSweeperResult( int resultScore, boolean experiment )
	{
		System.out.println( "mineSweeper results-> amount: " + resultScore + " ,success: " + experiment );

		System.out.println( "STRENGTH: before... " + strength + ", " + this.getStrengthPercent( 100 ) + "%" );
		strength = strength + ( resultScore * 1000 );
		if ( strength > 1000000 )
		{
			strength = 1000000;
		}
		System.out.println( "STRENGTH: after... " + strength + ", " + this.getStrengthPercent( 100 ) + "%\n" );

		System.out.println( "READINESS: before... " + happiness + ", " + this.getReadinessPercent( 100 ) + "%" );
		if ( experiment == true )
		{
			happiness = happiness + ( resultScore * 1000 );
			if ( happiness > 1000000 )
			{
				happiness = 1000000;
			}
		}
		else
		{
			happiness = happiness - ( resultScore * 1000 );
			if ( happiness < 0 )
			{
				happiness = 0;
			}
		}
		System.out.println( "READINESS: after... " + happiness + ", " + this.getReadinessPercent( 100 ) + "%\n" );

		System.out.println( "MORALE: before... " + health + ", " + this.getMoralePercent( 100 ) + "%" );
		health = health + ( resultScore * 1000 );
		if ( health > 1000000 )
		{
			health = 1000000;
		}
		System.out.println( "MORALE: after... " + health + ", " + this.getMoralePercent( 100 ) + "%\n" );

		this.updateFocus();
	}

	public final void applyDesertRescueResult( int resultScore, boolean experiment )
	{
		System.out.println( "desertRescue results-> amount: " + resultScore + " ,success: " + experiment );

		System.out.println( "RANK: before... " + hunger + ", " + this.getRankPercent( 100 ) + "%" );
		if ( experiment == true )
		{
			hunger = hunger + 200000;
			if ( hunger > 1000000 )
			{
				hunger = 1000000;
			}
		}
		else
		{
			hunger = hunger - 100000;
			if ( hunger < 0 )
			{
				hunger = 0;
			}
		}
		System.out.println( "RANK: after... " + hunger + ", " + this.getRankPercent( 100 ) + "%\n" );

		System.out.println( "LEADERSHIP: before... " + leadership + ", " + this.getLeadershipPercent( 100 ) + "%" );
		if ( experiment == true )
		{
			// A score of 59 gives 59 / 30 = 1, which is 1000. Scores below 30 change nothing.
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

		System.out.println( "MORALE: before... " + health + ", " + this.getMoralePercent( 100 ) + "%" );
		if ( experiment == true )
		{
			health = health + ( ( resultScore / 30 ) * 1000 );
			if ( health > 1000000 )
			{
				health = 1000000;
			}
		}
		else
		{
			health = health - ( ( resultScore / 30 ) * 1000 );
			if ( health < 0 )
			{
				health = 0;
			}
		}
		System.out.println( "MORALE: after... " + health + ", " + this.getMoralePercent( 100 ) + "%\n" );
	}

	public final void setName( String val )
	{
		petName = val;

		if ( val.equals( "badbabu" ) )
		{
			money = 50000;
			happiness = 0;
			hunger = 1000000;
			strength = 0;
			leadership = 0;
		}
	}

	public final void setGender( int g )
	{
		gender = g;
		focus = 0;

	}

	public final String getAgeText()
	{
		if ( ! isHatched() )
		{
			return "Not born yet";
		}

		// Example: 90061 seconds gives "1d 1h 1m". Seconds are dropped, and age counts from
		// hatchedTime.
		long age = ( System.currentTimeMillis() - hatchedTime ) / 1000;
		long days = age / 86400;
		age = age - ( days * 86400 );
		long hours = age / 3600;
		age = age - ( hours * 3600 );
		long minutes = age / 60;
		return "" + days + "d " + hours + "h " + minutes + "m";
	}

	/**
	 * Example: hunger 250000 with max 100 gives 25. hunger * max must stay within int range, so a
	 * max above 2147 can overflow at a full stat.
	 */
	public final int getRankPercent( int max )
	{
		return ( ( hunger * max ) / 1000000 );
	}

	/**
	 * rv is a percentage, so 45 gives 450000. It is not clamped, and 1000000 * rv overflows above
	 * 2147.
	 */
	public final void setRank( int rv )
	{
		System.out.println( "statRank Before: " + getRankPercent( 100 ) );
		hunger = ( ( 1000000 * rv ) / 100 );
		System.out.println( "statRank After: " + getRankPercent( 100 ) );
	}

	public final int getReadinessPercent( int max )
	{
		return ( ( happiness * max ) / 1000000 );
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
		return ( ( health * max ) / 1000000 );
	}

	/**
	 * val is in percentage points, so 5 adds 50000. Only the upper bound is clamped.
	 */
	private void addMorale( int val )
	{
		health = health + ( ( 1000000 * val ) / 100 );
		if ( health > 1000000 )
		{
			health = 1000000;
		}
		this.updateFocus();
	}

	private void addRank( int val )
	{
		hunger = hunger + ( ( 1000000 * val ) / 100 );
		if ( hunger > 1000000 )
		{
			hunger = 1000000;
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
		happiness = happiness + ( ( 1000000 * val ) / 100 );
		if ( happiness > 1000000 )
		{
			happiness = 1000000;
		}
		this.updateFocus();
	}

	/**
	 * Construction and reset leave lastSimTime at 0. The pet therefore counts as hatched only
	 * after the run loop or a load has stamped lastSimTime.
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
	 * The save happens with resetPending set, so the next load skips the time spent away. The loop
	 * thread is stopped; the paused field is left unchanged.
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
	 * catalogItem indexes inventory directly and must be 0..39.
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
	 * Inventory slot i matches element i of game.shopItems. Only slots with a count above 0 are
	 * compared; the match ignores case and surrounding spaces, and the first match wins.
	 */
	public final int getItemCountByName( String parmitem )
	{
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				ShopItem r = ( ShopItem ) game.shopItems.elementAt( item );

				if ( ( r.name.toLowerCase() ).trim().equals( parmitem.toLowerCase().trim() ) )
				{
					return inventory[ item ];
				}
			}
		}

		// If we have no matches
		return 0;
	}

	/**
	 * Only owned slots are searched, so this cannot give a count to an item at 0. Setting 0 drops
	 * the item from the owned list.
	 */
	public final void setItemCount( String parmitem, int newCount )
	{
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				ShopItem r = ( ShopItem ) game.shopItems.elementAt( item );

				if ( ( r.name.toLowerCase() ).trim().equals( parmitem.toLowerCase().trim() ) )
				{
					inventory[ item ] = newCount;
				}
			}
		}

	}

	/**
	 * nth counts only owned slots, from 0. With counts {0,3,0,1}, nth 1 gives slot 3. The result
	 * is null when nth is out of range.
	 */
	public final ShopItem getOwnedItem( int nth )
	{
		int xid = 0;
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				xid++;

				if ( xid - 1 == nth )
				{
					return ( ShopItem ) game.shopItems.elementAt( item );
				}
			}
		}

		return null;
	}

	/**
	 * An out-of-range nth returns 0, the same as a real slot 0.
	 */
	public final int getOwnedItemSlot( int nth )
	{
		int xid = 0;
		for ( int item = 0; item < inventory.length; item++ )
		{
			if ( inventory[ item ] > 0 )
			{
				xid++;

				if ( xid - 1 == nth )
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
		ShopItem itemUsed = this.getOwnedItem( nth );
		int slotUsed = this.getOwnedItemSlot( nth );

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

	public final void start()
	{
		if ( thread == null )
		{
			thread = new Thread( this );
			thread.start();
		}
	}

	public final void stop()
	{
		thread = null;
	}

	/**
	 * The loop runs only while this thread is the one stored in thread. lastSimTime is stamped
	 * before tick, so isHatched turns true on the first pass. Any exception ends the loop
	 * silently.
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
	 * The layout is fixed: name, ints, three longs, two booleans, money, then exactly 40 inventory
	 * ints. A write failure is swallowed and only the bytes written so far are returned.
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
			dos.writeInt( happiness );
			dos.writeInt( hunger );
			dos.writeInt( leadership );
			dos.writeInt( strength );
			dos.writeInt( health );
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
	 * Fields are read in exactly the order serialize writes them, so any change to one must be
	 * mirrored in the other. On truncated data, fields read before the failure keep their new
	 * values and later ones keep their old values. The exception is inventory, which is already a
	 * fresh zeroed array.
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
			happiness = dis.readInt();
			hunger = dis.readInt();
			leadership = dis.readInt();
			strength = dis.readInt();
			health = dis.readInt();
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
			if ( timePast >= tickInterval )
			{
				// We've hatched, so time to catch up calculations.
				// Lets calculate the ticks as integers not longs.
				int ticks = ( int ) ( timePast / tickInterval );
				simulate( ticks, lastSimTime );
			}
		}

		// Stamping the clock here stops the same catch-up from being applied again on the next
		// load.
		lastSimTime = System.currentTimeMillis();
	}

	public final void load()
	{
		if ( game.debugLog )
		{
			game.log( "PetSimulation.load()", false );
		}

		try
		{
			// With no stored record nothing changes, so a first run keeps the constructor
			// defaults.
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

	public final String toString()
	{
		String s = "";
		s += "Name: " + petName + "\n";
		s += "Age: " + age + "\n";
		s += "Gender: " + gender + "\n";
		s += "Weight: " + weight + "\n";
		s += "Happiness: " + happiness + "\n";
		s += "Hunger: " + hunger + "\n";
		s += "Strength: " + strength + "\n";
		s += "Health: " + health + "\n";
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
