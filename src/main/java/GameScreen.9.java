import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * This is the central class of the game. It is responsible for all the
 * GUI-related tasks as well as for managing the various actions in the game,
 * including collision testing.
 */
public class GameScreen extends GameCanvas implements Runnable
{
    public boolean gameStarted = false;

    // Player position and movement (16.16 fixed point)
    public int playerX;
    public int playerY;
    public int velocityX;
    public int velocityY;
    public short facing;
    public short state;
    public int stateTimer;
    public short actionType;
    public short animFrame;
    public int scrollX;
    public int jumpStartY;

    // Count of remaining hearts
    public short and_life;
    public int score;
    public byte stage;

    // Time the player stays invulnerable after a hit
    public int flashTimer;
    public boolean attackHeld;
    public boolean hit;
    public boolean flashing;
    public boolean landed;
    public short pendingDeath;
    public short bonusCount;
    public int levelTimer;
    public int viewOffset;
    public int playerStartX;
    public int playerStartY;
    public short levelId;

    // Level objects
    public int[][] platforms;
    public int[][] sprites2;
    public int[][] items;
    public int[][] enemies;
    public int[][] triggers;
    public int[][] effects;

    public boolean bonusUnlocked = false;
    public int frameCount;
    public short effectsLevel;
    public short keyCount = 0;

    // Position of the hit marker
    public static int[] buttons;
    public static long[][] timestamps;

    private boolean autoFireOn;
    private short inputDir;
    private short selectedFlags;
    private boolean forceRedraw;

    // Death animation
    private short deathAnimStep;
    private int deathAnimX;
    private int deathAnimY;
    private int revTimer;
    private short deathAnimFacing;
    private short deathAnimDir;

    // Owning MIDlet
    public GulosTale                  midlet = null;

    private short             gamePhase = 3;

    // Current world
    public byte                world = 0;

    // Difficulty
    public byte                difficultyChoice = 0;

    public Graphics graphics;

    // Animation handling
    public int               animTimer = 0;
    public boolean           animating = false;
    public int               animOffset = 0;
    public int               animTimer2 = 0;

    public boolean firstRun = true;

    Font smallFont = null;

    short                     menuPhase;

    short               cursorIndex2;

    short               menuDelay;

    Image[] sprites;

    // Current cell
    public short currentCell = 0;

    public Localization localization;

    // Requested track
    private static int cSlot;

    private Player music[];

    // Sound on/off
    public boolean alternate;

    private long tStop;

    // Track currently playing
    private int         cSong    = -1;

    private boolean         repeat;

    private boolean once = false;

    public boolean menuLocked = false;

    private int hitEnemy = -1;

    private int hitItem = -1;

    private int hazardIndex = -1;

    private int hitActor = -1;

    private static final int MIDI_COUNT = 22;

    // Tests the player against projectiles and enemies
    private void updateEnemiesAndPickups()
    {
        if (0 < effectsLevel)
        { // Player projectiles
            if (0 >= flashTimer)
            {
                for (int i = 0; i < effects.length; i++)
                {
                    if (1 == effects[i][2] && -1 != hitTest((effects[i][0] >> 16) - 12, (effects[i][1] >> 16) - 25, 24, 25, true))
                    {
                        effects[i][2] = 0;
                        // Player is hit
                        hit = true;
                        flashing = true;

                        // Reduce count of remaining hearts
                        and_life--;
                        flashTimer = 3000;
                        if ((playerX >> 16) > (effects[i][0] >> 16))
                        {
                            facing = 1;
                        }
                        else
                        {
                            facing = 2;
                        }
                        handleHit();
                    }
                }
            }
        }

        for (int i = 0; i < enemies.length; i++)
        {
            if (0 != (enemies[i][6] & 1) && 0 == (enemies[i][6] & 4) && 0 == (enemies[i][6] & 8))
            {
                int hitCode = hitTest(enemies[i][8] - 12, enemies[i][9] - 25, 24, 25, false);
                if (-1 != hitCode)
                {
                    hitCode -= 32;

                    if ((1 != hitCode && 0 != hitCode)
                            || ((playerX >> 16) > enemies[i][8] - 24 + 6 && (playerX >> 16) < enemies[i][8] + 24 - 6)
                            || ((playerY >> 16) > enemies[i][9] - 25 + 4 && (playerY >> 16) < enemies[i][9] + 25 - 4))
                    {
                        switch (hitCode)
                        {
                        case 0:
                        case 4:
                        case 8:
                        case 12:
                        case 16:
                        case 20:
                            if ((0 < flashTimer && attackHeld) || (((12 == hitCode) || (20 == hitCode) || (4 == hitCode)) && (3 == enemies[i][2])))
                            {
                                if (5 == enemies[i][2])
                                { // Destroy the projectile belonging to this enemy
                                    effects[enemies[i][11]][2] = 0;
                                }

                                requestTrack(3, 0);

                                // Kill it to get debris to be shown
                                spawnDebris(i);
                                enemies[i][6] |= 8;

                                if (0 >= flashTimer)
                                {
                                    enemies[i][14] = 14976;
                                }
                                else
                                {
                                    enemies[i][14] = 9984;
                                }

                                // Set marker on spot where enemy was hit
                                if (4 == hitCode)
                                {
                                    buttons[0] = enemies[i][8] - 12 - 4;
                                    buttons[1] = enemies[i][9] - 12 - 4;
                                }
                                else if (8 == hitCode)
                                {
                                    buttons[0] = enemies[i][8] - 24 - 4;
                                    buttons[1] = enemies[i][9] - 25 - 4;
                                }
                                else if (16 == hitCode)
                                {
                                    buttons[0] = enemies[i][8] - 4;
                                    buttons[1] = enemies[i][9] - 25 - 4;
                                }
                                else
                                {
                                    buttons[0] = enemies[i][8] - 12 - 4;
                                    buttons[1] = enemies[i][9] - 25 - 4;
                                }
                                buttons[2] = 0;
                                break;
                            }
                            if (0 >= flashTimer)
                            {
                                if (enemies[i][2] != 1)
                                {
                                    // Player is hit
                                    hit = true;
                                    flashing = true;

                                    // Reduce count of remaining hearts
                                    and_life--;
                                    flashTimer = 3000;
                                }

                                if (playerX >> 16 > enemies[i][8])
                                {
                                    facing = 1;
                                }
                                else
                                {
                                    facing = 2;
                                }
                                handleHit();
                            }
                            break;
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            if (0 >= flashTimer)
                            {
                                if (enemies[i][2] != 1 && enemies[i][2] != 3 && enemies[i][2] != 6)
                                {
                                    // Player is hit
                                    hit = true;
                                    flashing = true;

                                    // Reduce count of remaining hearts
                                    and_life--;
                                    flashTimer = 3000;
                                    if (playerX >> 16 > enemies[i][8])
                                    {
                                        facing = 1;
                                    }
                                    else
                                    {
                                        facing = 2;
                                    }
                                    handleHit();
                                    break;
                                }

                                // Player lands on the enemy and bounces
                                jumpStartY = playerY;
                                velocityY = 1 << 14;
                                state = 3;
                                actionType = 4;
                                animFrame = 1;
                                stateTimer = 0;

                                // Set marker where the enemy was hit
                                buttons[0] = enemies[i][8] - 12 - 4;
                                buttons[1] = enemies[i][9] - 37 - 4;
                                buttons[2] = 0;

                                requestTrack(3, 0);
                                spawnDebris(i);
                                enemies[i][6] |= 8;
                                enemies[i][14] = 9984;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
    }

    // Checks whether the player stands on an active trigger
    private void checkTriggers()
    {
        autoFireOn = false;
        forceRedraw = false;
        inputDir = 0;
        for (int autoIdx = 0; autoIdx < triggers.length; autoIdx++)
        {
            if (0 != (triggers[autoIdx][4] & 8))
            {
                forceRedraw = true;
            }

            if ((0 != (triggers[autoIdx][4] & 4) || forceRedraw || 0 != (triggers[autoIdx][4] & 0x10))
                    && -1 != hitTest(triggers[autoIdx][0], triggers[autoIdx][1], triggers[autoIdx][2], triggers[autoIdx][3], true))
            {
                autoFireOn = true;
                inputDir = (short) triggers[autoIdx][5];
                selectedFlags = (short) triggers[autoIdx][4];
                break;
            }
        }
    }

    // Deal with player state changes
    private void updatePlayerState()
    {
        if (0 < pendingDeath)
        { // Player just died: start the death animation
            requestTrack(20, 0);
            pendingDeath = 0;
            deathAnimStep = 1;
            deathAnimDir = -1;
            revTimer = 2496;
            deathAnimX = playerX - 15 * 65536;
            deathAnimY = playerY - 56 * 65536;
            deathAnimFacing = facing;
            if (state != 2 && state != 4)
            {
                actionType = 3;
                animFrame = 5;
            }
            else
            {
                actionType = 1;
                animFrame = 0;
            }
        }
        else if (state != 9 && state != 8)
        {
            checkTriggers();

            if (autoFireOn && selectedFlags != 16)
            {
                if (inputDir != 5 || (inputDir == 5 && bonusUnlocked))
                {
                    stateTimer = 0;
                    state = 9;
                    velocityX = 0;
                    velocityY = 0;
                }
            }
            else
            {
                fireAtNearest();
            }
        }

        clearKeyState();
    }

    // Check for collision with platforms at the given position
    private boolean isBlocked(int testX, int testY)
    {
        boolean retVal = false;

        testX += 15;
        testY -= 15;

        // Platform collision?
        for (int hitCode = 0; hitCode < platforms.length; hitCode++)
        {
            if (0 != (platforms[hitCode][3] & (1 << currentCell))
                    && testX > platforms[hitCode][0] && testX < platforms[hitCode][0] + platforms[hitCode][2]
                    && testY > platforms[hitCode][1] && testY < platforms[hitCode][1] + 30)
            {
                retVal = true;
                break;
            }
        }

        // Movable platform collision?
        for (int hitCode = 0; hitCode < sprites2.length; hitCode++)
        {
            if (0 != (sprites2[hitCode][8] & (1 << currentCell)))
            {
                if (5 <= sprites2[hitCode][3])
                {
                    if (0 == sprites2[hitCode][6]
                            && testX > sprites2[hitCode][0] && testX < sprites2[hitCode][0] + sprites2[hitCode][2]
                            && testY > sprites2[hitCode][1] && testY < sprites2[hitCode][1] + 30)
                    {
                        return true;
                    }
                }
                else if (3 == sprites2[hitCode][3]
                        && testX > sprites2[hitCode][0] && testX < sprites2[hitCode][0] + sprites2[hitCode][2]
                        && testY > sprites2[hitCode][1] && testY < sprites2[hitCode][1] + sprites2[hitCode][4])
                {
                    return true;
                }
            }
        }
        return retVal;
    } // isBlocked

    // X position to center a text, kept inside the screen
    private final int centerTextX(String msg)
    {
        int x = 98 + 46;
        int msgPixels = smallFont.stringWidth(msg);
        x -= msgPixels / 2;
        if (x + msgPixels > 171)
        { // Too wide?
            x = 176 - msgPixels - 5;
        }
        return x;
    }

    private void drawStatusIcon()
    {
        if ((gamePhase != 3 || menuPhase != 5 && menuPhase != 6) && menuPhase != 7)
        {
            drawTiledImage(sprites[4], 161, 192, 1, 13, 9);
        }
    }

    public void loadSounds()
    {
        byte sndBuf[];
        byte sndLenBuf[] = new byte[8];
        InputStream sndStream;
        int sndLenTmp;

        // Shall we include this track for the current phase?
        boolean target;

        System.gc();
        Thread.yield();

        // Remove MIDI players since heap gets fragmented otherwise
        stopMusic();
        releasePlayers();

        try
        {
            sndStream = getClass().getResourceAsStream("sound.bin");

            // Every track is preceded by its length as zero-terminated decimal digits
            for (int i = 0; i < MIDI_COUNT; i++)
            {
                sndStream.read(sndLenBuf);

                sndLenTmp = 0;
                for (int k = 0; 0 != sndLenBuf[k]; k++)
                {
                    sndLenTmp *= 10;
                    sndLenTmp += ((int) sndLenBuf[k]) - '0';
                }

                target = false;
                switch (gamePhase)
                {
                case 3:
                    if (16 == i || 17 == i || 18 == i || 21 == i)
                    {
                        target = true;
                    }
                    break;
                case 4:
                    if (12 == i)
                    {
                        target = true;
                    }
                    break;
                case 5:
                    if (15 == i || 12 == i)
                    {
                        target = true;
                    }
                    break;
                case 6:
                    if (6 == i || 21 == i)
                    {
                        target = true;
                    }
                    break;
                case 7:
                    if (0 == i || 1 == i || 2 == i || 3 == i || 4 == i || 5 == i || 7 == i || 9 == i
                            || 11 == i || 13 == i || 14 == i || 19 == i || 20 == i)
                    {
                        target = true;
                    }
                    break;
                default:
                    if (21 == i)
                    {
                        target = true;
                    }
                    break;
                }
                if (target)
                {
                    sndBuf = new byte[sndLenTmp];
                    sndStream.read(sndBuf, 0, sndLenTmp);

                    ByteArrayInputStream midi = new ByteArrayInputStream(sndBuf);

                    music[i] = Manager.createPlayer(midi, "audio/midi");
                    music[i].realize();
                    midlet.loadedCount++;

                    drawHealthBar();
                    flushGraphics();
                }
                else
                {
                    // Use skip instead of seek, the latter might not work on
                    // all devices
                    sndStream.skip(sndLenTmp);
                }
            }

            sndStream.close();
        }
        catch (Exception ie)
        {
        }
    }

    /**
     * This method will stop the current track - if any.
     */
    public synchronized void stopMusic()
    {
        try
        {
            if (-1 != cSong)
            {
                music[cSong].stop();
                music[cSong].deallocate();
                System.gc();
                Thread.yield();
                tStop = System.currentTimeMillis();
                cSong = -1;
                cSlot = -1;
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * This method will NOT start the track immediately; the track is started
     * later by updateMusic().
     * 
     * @param nr
     *                ID of the song to play
     * @param isLoop
     *                1 if the sound should be looped
     */
    public void requestTrack(int nr, int isLoop)
    {
        if (nr != 21 && nr != 12 && nr != 15)
        {
            return;
        }
        if (0 <= nr && 21 >= nr && false != alternate)
        {
            if (21 == cSong && 17 == nr)
            {
                return;
            }

            if (-1 != cSong && Player.STARTED == music[cSong].getState())
            {
                // Only tracks 21 and 11 may be interrupted by another one
                if (21 != cSong && 11 != cSong || nr == cSong)
                {
                    return;
                }
                try
                {
                    music[cSong].stop();
                }
                catch (Exception e)
                {
                }
            }

            cSlot = nr;
            repeat = isLoop == 1;

            try
            {
                if (-1 != cSong && Player.PREFETCHED == music[cSong].getState())
                {
                    music[cSong].deallocate();
                    System.gc();
                    Thread.yield();
                    tStop = System.currentTimeMillis();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Starts the requested track once the current one has stopped and a
     * short pause has passed.
     */
    public synchronized void updateMusic()
    {
        if (-1 == cSlot || null == music[cSlot])
        {
            return;
        }

        // Don't interrupt a track that is still playing
        if (-1 != cSong && null != music[cSong] && Player.STARTED == music[cSong].getState())
        {
            return;
        }

        // A looping track has ended: wait for the pause before restarting it
        if (!once && repeat && Player.PREFETCHED == music[cSlot].getState())
        {
            tStop = System.currentTimeMillis();
            once = true;
        }

        if (System.currentTimeMillis() - tStop > 300L)
        {
            once = false;
            try
            {
                music[cSlot].start();
                cSong = cSlot;
                if (!repeat)
                {
                    cSlot = -1;
                }
            }
            catch (MediaException me)
            {
            }
        }
    }

    /**
     * Release all the audio players.
     */
    public synchronized void releasePlayers()
    {
        for (int i = 0; i < MIDI_COUNT; i++)
        {
            if (null != music[i])
            {
                music[i].close();
                music[i] = null;
            }
        }
    }

    // Switches sound on or off
    public void toggleSound()
    {
        alternate = !alternate;

        // Turn off old song at once
        if (false == alternate)
        {
            stopMusic();
        }

        if (gamePhase == 3)
        {
            if (cursorIndex2 == 4)
            {
                cursorIndex2--;
            }
            else if (cursorIndex2 == 3)
            {
                cursorIndex2++;
            }
        }
        midlet.saveSound(alternate);
    }

    // Draws the in-game menu
    private void drawMenu()
    {
        graphics.setFont(smallFont);
        int menu = 1;
        int menuItemCount = 7;
        int selectedMenu = cursorIndex2;

        if (1 == world)
        {
            menu = 0;
            menuItemCount = 6;
            if (selectedMenu > 2)
                selectedMenu--;
        }
        else if (0 == difficultyChoice)
        {
            menu = 2;
            menuItemCount = 5;
            if (selectedMenu > 1)
                selectedMenu -= 2;
        }

        int boxHeight = smallFont.getHeight() + localization.offset;

        // Menu container
        graphics.setColor(0x000000);
        graphics.drawRect(39, 29, 96, boxHeight * menuItemCount + 2);
        graphics.drawRect(40, 30, 96, boxHeight * menuItemCount + 2);
        graphics.setColor(0xffffff);
        graphics.fillRect(40, 30, 95, boxHeight * menuItemCount + 2 - 1);

        // Title box
        graphics.setColor(0x1000AB);
        graphics.fillRect(40, 30, 95, boxHeight + 2);
        graphics.setColor(0xffffff);
        localization.drawText(224, 88, 31, Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0x000000);
        graphics.drawLine(40, 30 + boxHeight + 2, 136, 30 + boxHeight + 2);
        int boxY = 30 + boxHeight + 2;

        int[] localized = new int[menuItemCount - 1];
        switch (menu)
        {
        case 0:
            localized[0] = 7;
            localized[1] = 232;
            localized[2] = 8;
            if (alternate)
            {
                localized[3] = 5;
            }
            else
            {
                localized[3] = 6;
            }
            localized[4] = 10;
            break;
        case 1:
            localized[0] = 7;
            localized[1] = 232;
            localized[2] = 22;
            localized[3] = 8;
            if (alternate)
            {
                localized[4] = 5;
            }
            else
            {
                localized[4] = 6;
            }
            localized[5] = 10;
            break;
        case 2:
            localized[0] = 7;
            localized[1] = 8;
            if (alternate)
            {
                localized[2] = 5;
            }
            else
            {
                localized[2] = 6;
            }
            localized[3] = 10;
            break;
        default:
            break;
        }

        for (int itemId = 0; itemId < menuItemCount - 1; itemId++)
        {
            boxY += 2;
            localization.drawText(localized[itemId], 88, boxY, Graphics.HCENTER | Graphics.TOP);
            boxY += boxHeight - 2;
            graphics.drawLine(40, boxY, 136, boxY);
        }

        // Highlight the selected item
        boxY = 2 + 30 + boxHeight * (selectedMenu + 1);
        graphics.setColor(0x666650);
        graphics.fillRect(40, boxY, 95, boxHeight);

        graphics.setColor(0xffffff);
        boxY += 2;
        localization.drawText(localized[selectedMenu], 88, boxY, Graphics.HCENTER | Graphics.TOP);
    }

    // Executes the selected entry of the in-game menu
    private void handleMenuSelect()
    {
        if (gamePhase == 9)
        {
            switch (cursorIndex2)
            {
            // Back to the game
            case 0:
                gamePhase = 7;
                animTimer = GulosTale.currentTimeSeconds();
                animating = false;
                if (6 == gamePhase)
                {
                    animTimer2 = 0;
                    animOffset = 0;
                }
                menuLocked = false;
                break;
            case 1:
                resetLevelState();
                playerX = playerStartX << 16;
                playerY = playerStartY << 16;
                centerView(playerStartX, playerStartY);
                state = 8;
                gamePhase = 7;
                menuLocked = false;
                break;
            case 2:
                gamePhase = 7;
                loadLevel((world - 1) * 6);
                menuLocked = false;
                break;
            // Back to the main menu
            case 3:
                cursorIndex2 = 1;
                menuDelay = 8;
                menuPhase = 0;
                firstRun = true;
                gamePhase = 3;
                menuLocked = false;
                break;
            case 4:
                toggleSound();
                break;
            case 5:
                midlet.destroyApp(true);
                break;
            default:
                break;
            }
        }
    }

    // Opens the in-game menu
    public void openMenu()
    {
        if (!menuLocked && !firstRun && gamePhase == 7)
        {
            menuLocked = true;
            stopMusic();
            menuDelay = 6;
            cursorIndex2 = 0;
            gamePhase = 9;
        }
    }

    public void showNotify()
    {
        clearKeyState();
        animTimer = GulosTale.currentTimeSeconds();
    }

    // Outline of a box with stepped left and right sides
    public void drawStoneFrame(final Graphics g, int x, int y, final int width, final int height)
    {
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height, x + width, y + height);

        g.drawLine(x - 1, y + 1, x - 1, y + 3);
        g.drawLine(x - 2, y + 4, x - 2, y + 6);
        g.drawLine(x - 3, y + 7, x - 3, y + 9);
        g.drawLine(x - 4, y + 10, x - 4, y + 15);
        g.drawLine(x - 3, y + 16, x - 3, y + 18);
        g.drawLine(x - 2, y + 19, x - 2, y + 21);
        g.drawLine(x - 1, y + 22, x - 1, y + 24);

        // right frame side
        g.drawLine(x + width + 1, y + 1, x + width + 1, y + 3);
        g.drawLine(x + width + 2, y + 4, x + width + 2, y + 6);
        g.drawLine(x + width + 3, y + 7, x + width + 3, y + 9);
        g.drawLine(x + width + 4, y + 10, x + width + 4, y + 15);
        g.drawLine(x + width + 3, y + 16, x + width + 3, y + 18);
        g.drawLine(x + width + 2, y + 19, x + width + 2, y + 21);
        g.drawLine(x + width + 1, y + 22, x + width + 1, y + 24);
    } // drawStoneFrame

    // Filled box with rounded left and right sides
    public void drawPanel(final Graphics g, int x, final int y, final int width,
            final int height)
    {
        g.drawLine(x, y, x + width, y);
        g.drawLine(x, y + height, x + width, y + height);

        g.drawLine(x - 1, y + 1, x - 1, y + 24);
        g.drawLine(x - 2, y + 4, x - 2, y + 21);
        g.drawLine(x - 3, y + 7, x - 3, y + 17);
        g.drawLine(x - 4, y + 10, x - 4, y + 15);

        // Right side only on wider panels
        if (width > 4)
        {
            g.drawLine(x + width + 1, y + 1, x + width + 1, y + 24);
            g.drawLine(x + width + 2, y + 4, x + width + 2, y + 21);
            g.drawLine(x + width + 3, y + 7, x + width + 3, y + 17);
            g.drawLine(x + width + 4, y + 10, x + width + 4, y + 15);
        }

        g.fillRect(x, y, width + 1, height);
    }

    // False if the moving platform lines up directly below the end of the platform
    private boolean hasClearPath()
    {
        boolean retVal = true;

        if (-1 == hitEnemy)
        {
            return retVal;
        }

        if (-1 == hazardIndex)
        {
            return retVal;
        }

        if (-1 == hitItem)
        {
            return retVal;
        }

        if (-1 == hitActor)
        {
            return retVal;
        }

        if (hitItem != hitActor)
        {
            return retVal;
        }

        if (sprites2[hazardIndex][1] == platforms[hitEnemy][1] + 30
                && ((1 == hitActor
                        && sprites2[hazardIndex][0] + sprites2[hazardIndex][2] == platforms[hitEnemy][0] + platforms[hitEnemy][2])
                        || (0 == hitActor && sprites2[hazardIndex][0] == platforms[hitEnemy][0])))
        {
            retVal = false;
        }
        return retVal;
    }
}
