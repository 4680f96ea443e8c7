/*
 * Plays a looping sprite animation whose frames are described by an anim.txt file under basePath.
 * loadResources reads that file, parses the count settings and one row per frame, then loads
 * numbered images as PNG or, failing that, JPEG. start launches a background thread whose run loop
 * sleeps each frame's delay and advances currentFrame, wrapping to loop_frame after the last
 * frame, while drawing code reads the current image and anchors through the getters.
 * purgeResources clears the thread field, which ends that loop, and drops the loaded data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A simple animation class that cycles through PNG or JPEG frames described by an anim.txt file.
 * This class is a basic implementation to have an animated tama.
 */
public final class PetAnimation implements Runnable
{
    /**
     * Supplies file reading, image loading, logging flags and random numbers.
     */
    private GameContext loader = null;
    private String basePath = "/";
    private boolean paused = false;
    private int currentFrame = 0;

    private String[] lines;

    private int imageCount = 0;
    private int frameCount = 0;
    private Image[] images;

    /**
     * Text of the message setting, or empty when the file has none.
     */
    public String message = "";
    
    private int[][] frameSettings; // imageFrame, delay, anchor vertical, anchor horizontal, delay range maximum

    /**
     * Column positions within each frameSettings row; the fifth, indexDelayRandom, holds the upper
     * bound of a delay range, or 0 when the frame's delay is fixed.
     */
    private int settingsWidth = 5, indexImage = 0, indexDelay = 1, indexVertical = 2, indexHorizontal = 3, indexDelayRandom = 4;
    /**
     * Extra pause in milliseconds after the last frame, and the frame index the loop jumps back
     * to.
     */
    private int loopDelay, loopFrame;
    /**
     * The thread that run compares itself with; setting this to null or to another thread makes
     * the running loop exit.
     */
    private Thread thread = null;

    public PetAnimation( GameContext loader, String basePath )
    {
        this.loader = loader;
        this.basePath = basePath;
    }

    public final void loadResources()
    {
        if( loader.debugLog ) loader.log( "PetAnimation.loadResources()", true );

        // Load image list and parse section settings
        lines = loader.readLines( basePath + "/anim.txt" );
        // Must come before the images array is allocated, because it sets imageCount.
        parseSettings();

        // Load image resources
        images = new Image[ imageCount ];
        for( int i = 0; i < imageCount; i++ )
            images[ i ] = GameContext.loadImage( basePath + "/" + i + ".png" );

        // Could be jpeg
        if( images[ 0 ] == null )
        {
            // The format is decided by image 0 alone: if 0.png is missing, every image is reloaded
            // as .jpg.
            for( int i = 0; i < imageCount; i++ )
                images[ i ] = GameContext.loadImage( basePath + "/" + i + ".jpg" );
        }

        if ( loader.debugLog ) loader.log( "PetAnimation.loadResources(): Resources loaded.", true );
    }

    // Set resource references to null
    public final void purgeResources()
    {
        // Clearing thread first makes the loop condition in run fail; clearing frameSettings also
        // means start will not launch a thread again until loadResources runs.
        if( loader.debugLog ) loader.log( "PetAnimation.purgeResources()", true );

        thread = null;
        lines = null;

        for( int i = 0; i < imageCount; i++ )
            images[ i ] = null;

        images = null;
        frameSettings = null;

        if( loader.collectGarbage )
            System.gc();

        if( loader.debugLog ) loader.log( "PetAnimation.purgeResources(): Resources purged.", true );
    }

    public final void start()
    {
        paused = false;
        currentFrame = 0;

        // Starts a new thread only when none is running and the frame rows were read. After
        // purgeResources it starts one again.
        if( thread == null && frameSettings != null )
        {
            thread = new Thread( this );
            thread.start();
        }
    }

    /**
     * Each pass sleeps the current frame's delay and then moves on, so a frame stays shown for its
     * delay before the next one.
     */
    public final void run()
    {
        try
        {
            Thread thisThread = Thread.currentThread();

            while( thread == thisThread )
            {
                // Delay and flip to next frame
                try
                {
                    // A range row such as 200-500 sleeps 200 plus loader.randomInt(300); a plain
                    // delay sleeps exactly that value.
                    if( frameSettings[ currentFrame ][ indexDelayRandom ] > 0 )
                        Thread.sleep( frameSettings[ currentFrame ][ indexDelay ] + loader.randomInt( frameSettings[ currentFrame ][ indexDelayRandom ] - frameSettings[ currentFrame ][ indexDelay ] ) ) ;
                    else
                        Thread.sleep( frameSettings[ currentFrame ][ indexDelay ] );

                    // Advance the frame unless paused
                    if( !paused )
                    {
                        // After the last frame (index frameCount - 1) it waits loopDelay more and
                        // jumps to loopFrame, so frames before loopFrame play only after start or
                        // reset sets the frame to 0.
                        if( currentFrame >= frameCount - 1 )
                        {
                            // Sleep for loop time
                            if( loopDelay > 0 )
                                Thread.sleep( loopDelay );

                            currentFrame = loopFrame;
                        }
                        else
                            currentFrame++;
                    }
                }

                catch( Exception e )
                {
                    // An exception only prints; the loop then rechecks thread, so after
                    // purgeResources a null frameSettings ends the loop rather than repeating.
                    e.printStackTrace();
                }
            }
        }

        catch( Exception e )
        {}
    }

    /**
     * The frame row names an image index, so several frames can reuse one image.
     */
    public final Image getCurrentImage()
    {
        return images[ frameSettings[ currentFrame ][ indexImage ] ];
    }

    public final int getVerticalAnchor()
    {
        return frameSettings[ currentFrame ][ indexVertical ];
    }

    public final int getHorizontalAnchor()
    {
        return frameSettings[ currentFrame ][ indexHorizontal ];
    }

    public final void reset()
    {
        currentFrame = 0;
    }

    // Parse out settings and sections into the template objects
    private void parseSettings()
    {
        // Any parse failure, such as a missing setting that hands an empty string to parseInt,
        // prints the trace and leaves later fields unset; if it happens before allocation,
        // frameSettings stays null and start will not run.
        try
        {
            // Read basic settings
            imageCount = Integer.parseInt( getSetting( "images" ) );
            loopDelay = Integer.parseInt( getSetting( "loop_delay" ) );
            loopFrame = Integer.parseInt( getSetting( "loop_frame" ) );
            frameCount = Integer.parseInt( getSetting( "frames" ) );
            message = getSetting( "message" );

            // Build frame settings storage
            frameSettings = new int[ frameCount ][ settingsWidth ];

            // Sub setting data object
            String[] vals;

            // Frame rows are the frameCount lines right after the frame_settings header, each as
            // image, delay or min-max delay, vertical anchor, horizontal anchor; for example "3,
            // 100-400, bottom, left" gives image 3, delay 100, range up to 400, BOTTOM and LEFT.
            int secIndex = findSectionIndex( "frame_settings" );
            for( int i = 0; i < frameCount; i++ )
            {
                vals = StringUtil.split( ",", lines[ secIndex + 1 + i ] );
                frameSettings[ i ][ indexImage ] = Integer.parseInt( vals[ 0 ].trim() );

                if( ( vals[ 1 ] = vals[ 1 ].trim() ).indexOf( "-" ) >= 0 )
                {
                    frameSettings[ i ][ indexDelay ] = Integer.parseInt( vals[ 1 ].substring( 0, vals[ 1 ].indexOf( "-" ) ).trim() );
                    frameSettings[ i ][ indexDelayRandom ] = Integer.parseInt( vals[ 1 ].substring( vals[ 1 ].indexOf( "-" ) + 1 ).trim() );
                }
                else
                {
                    frameSettings[ i ][ indexDelay ] = Integer.parseInt( vals[ 1 ].trim() );
                    frameSettings[ i ][ indexDelayRandom ] = 0;
                }

                // Anchor words must match in lower case; anything else, including a blank, centres
                // the frame on that axis.
                if( vals[ 2 ].trim().equals( "top" ) )
                    frameSettings[ i ][ indexVertical ] = Graphics.TOP;
                else if( vals[ 2 ].trim().equals( "bottom" ) )
                    frameSettings[ i ][ indexVertical ] = Graphics.BOTTOM;
                else
                    frameSettings[ i ][ indexVertical ] = Graphics.VCENTER;

                if( vals[ 3 ].trim().equals( "left" ) )
                    frameSettings[ i ][ indexHorizontal ] = Graphics.LEFT;
                else if( vals[ 3 ].trim().equals( "right" ) )
                    frameSettings[ i ][ indexHorizontal ] = Graphics.RIGHT;
                else
                    frameSettings[ i ][ indexHorizontal ] = Graphics.HCENTER;
            }
        }

        catch( Exception e )
        {
            e.printStackTrace();
        }
    }

    // Returns line index of given section.
    // Returns -1 if no match.
    private int findSectionIndex( String section )
    {
        // Matches the first line whose trimmed text begins with the section name, ignoring case.
        for( int i = 0; i < lines.length; i++ )
        {
            if( lines[ i ].toLowerCase().trim().startsWith( section.toLowerCase() ) )
                return i;
        }

        return -1;
    }

    // Return raw value of setting by name
    private String getSetting( String name )
    {
        String line;
        int cur;

        // Find the first matching line that has a value
        for( int i = 0; i < lines.length; i++ )
        {
            line = lines[ i ].trim();

            // The name is lowercased but the line is not, so a setting line must be written in
            // lower case; matching is by prefix, and the value is everything after the first '='.
            if( line.startsWith( name.toLowerCase() ) )
            {
                if( ( cur = line.indexOf( "=" ) ) >= 0 )
                    return line.substring( cur + 1 ).trim();
            }
        }

        // A missing setting gives an empty string, which the number parses in parseSettings
        // reject.
        return "";
    }

    /**
     * Dumps the parsed settings, with each frame row in storage order: image, delay, vertical
     * anchor, horizontal anchor, delay maximum; anchors appear as their Graphics constant values.
     */
    public final String toString()
    {
        String ret = "--- Resource " + basePath + " --------\n" +
                     "images=" + imageCount + "\n" +
                     "loop_frame=" + loopFrame + "\n" +
                     "loop_delay=" + loopDelay + "\n" +
                     "frame_settings\n";

        for( int i = 0; i < frameSettings.length; i++ )
        {
            for( int v = 0; v < frameSettings[ i ].length; v++ )
            {
                if( v > 0 )
                    ret += ", ";

                ret += frameSettings[ i ][ v ];
            }

            ret += "\n";
        }

        return ret;
    }
}
