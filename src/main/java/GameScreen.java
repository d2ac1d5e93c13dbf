/*
 * Runs a side-scrolling helicopter shooter for MIDP phones as one static controller. It loads
 * images, sprite sets, fonts, sounds and levels, steps a numbered state machine (splash, loading,
 * menu, play, level end, message and SMS prompts, shop, victory, name entry) and draws whichever
 * state is current. tick() advances the current state by one frame and paint() draws it, while the
 * pointer and sizeChanged entry points only record input that tick and paint act on later.
 * changeState() is the one place that frees what the outgoing state loaded and loads what the
 * incoming state needs, and it parks currentState at -1 meanwhile so tick and paint skip that
 * state's own work. Play keeps 16.16 fixed-point positions, a tile grid read from /<n>.lvl.bin,
 * two recycled actor pools and an active-actor list that is compacted and swapped each tick, all
 * in public static fields shared with the other game classes.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen {
    /**
     * Indices into the sound name list that loadResources passes to SoundPlayer, in the same
     * order: SND_INTRO (0) is /sound/intro and SND_ATOMIC (12) is /sound/atomic. Renumbering one
     * means reordering that list too.
     */
    private static int SND_INTRO = 0;
    private static int SND_GAME_OVER = 1;
    private static int SND_LEVEL_COMPLETE = 2;
    private static int SND_LEVEL_LOSE = 3;
    public static int SND_BOMB = 4;
    public static int SND_GUN = 5;
    public static int SND_TANK = 6;
    public static int SND_ROCKET = 7;
    public static int SND_IMPACT = 8;
    public static int SND_BOOM = 9;
    public static int SND_SUPERBOMB = 10;
    private static int SND_WIN_GAME = 11;
    public static int SND_ATOMIC = 12;
    /**
     * Fixed-point values use 16 fractional bits (65536 is 1.0); the constants below are all scaled
     * by TIME_STEP.
     */
    public static final int TIME_STEP = FixedMath.divide(65536, 1966080);
    /**
     * About half a pixel per tick: 983040 is 15.0 and TIME_STEP is about 1/30, since 1966080 is
     * 30.0. restartLevel makes this the level's automatic scroll speed.
     */
    private static int SCROLL_FAST = FixedMath.multiply(983040, TIME_STEP);
    /**
     * About 3.6 pixels per tick, since 7077888 is 108.0. It is the player's step in each direction
     * and the scroll speed while the player pushes right past a third of the screen, and it is
     * halved once levelPhase passes 1.
     */
    private static int SCROLL_BOOST = FixedMath.multiply(7077888, TIME_STEP);
    /**
     * About 0.23 pixels per tick (458752 is 7.0). It is added to bgScrollX, so the background
     * image drifts more slowly than the tiles.
     */
    private static int CLOUD_SPEED = FixedMath.multiply(458752, TIME_STEP);
    /**
     * About 3.0 per tick, since 5898240 is 90.0.
     */
    public static final int GRAVITY = FixedMath.multiply(5898240, TIME_STEP);
    /**
     * 1572864 is 24.0, the pixel size of one square tile, so this is its reciprocal for turning
     * fixed-point pixel positions into tile indices by multiplying.
     */
    public static final int INV_TILE_SIZE = FixedMath.divide(65536, 1572864);
    /**
     * Animated frames per sprite set, indexed [set][frame]. The seven sets are loaded by the
     * states that use them: 0 play, 1 shop, 2 and 3 level tiles, 4 dialog buttons and menu skin, 5
     * menu, 6 logo. A null set is either not loaded yet or freed by unloadSet.
     */
    public static Frame[][] spriteSets;
    /**
     * Sprite rectangles cut from each set's sheet, indexed [set][sprite]. Tile drawing reads them
     * directly for single-frame tiles.
     */
    public static Sprite[][] frameSets;
    /**
     * The image sheet Sprite of each set. A non-null entry makes loadSpriteSet return at once, so
     * a set is read only once until unloadSet clears it.
     */
    private static Sprite[] frameSetHeaders;
    /**
     * Tile set drawn for the current level: 3 when bgIndex is 2, and 2 otherwise. Set 3 also adds
     * the animated sky tile above the level and changes how setPlayMode picks the start row.
     */
    private static int spriteSetIndex;
    public static int currentLevel;
    /**
     * Level size in tiles, from the level file. tileData holds levelWidth * levelHeight cells in
     * row-major order.
     */
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Level width in pixels (levelWidth * 24). It is the right limit for scrolling and for the
     * end-of-level check.
     */
    private static int levelPixelWidth;
    /**
     * Tile columns and rows that fit on screen, set by updateLayout. A 176-pixel width gives 176 /
     * 24 + 1 = 8 columns; the extra column covers one that is only partly shown.
     */
    private static int visibleColumns;
    private static int visibleRows;
    public static int groundLine;
    /**
     * One short per tile. 16383 marks an empty cell, the low 12 bits pick a frame in the level's
     * tile set, and bit 0x4000 marks a cell that damages the player on contact. Cells whose low 12
     * bits are 0 are drawn in a second pass, over the actors.
     */
    public static short[] tileData;
    /**
     * Frame clock for animated tiles, wrapped back to 0 after 100 in updateGameplay.
     */
    private static int tickCounter;
    /**
     * Menu screen shown in state 1, as set by changeMenu: 0 main, 1 options, 2 high scores, 3
     * help, 4 about, 5 controls. previousScreen is where the Back entry returns.
     */
    private static int currentScreen;
    private static int previousScreen;
    /**
     * Current state: 0 loading, 1 menu, 2 play, 3 level complete, 4 level failed, 5 game-over
     * prompts, 6 shop, 7 victory, 8 message prompts, 9 name entry, 10 splash. While changeState or
     * restartLevel loads, the value is -1, so tick and paint fall to their default cases.
     * lastState keeps the state left by the last changeState.
     */
    public static int currentState = -1;
    private static int lastState;
    /**
     * Selects which prompt states 5 and 8 show and what their soft keys do: 0 sound question, 1
     * new-game confirmation, 2 continue, 3 exit confirmation, 4 offer to text the score, 5 and 6
     * score text sent or failed, 7 offer to buy the shop item by text, 8 and 9 purchase sent or
     * failed.
     */
    private static int smsStage;
    /**
     * String key of the prompt text. paint wraps it into menuLines only when menuLines is null, so
     * code that changes the key also sets menuLines to null.
     */
    private static String statusKey;
    private static String[] mainMenuItems;
    private static String[] soundMenuItems;
    private static String[] settingsMenuItems;
    /**
     * Heading drawn on the name-entry screen: the ENAME string followed by a colon.
     */
    private static String creditsText;
    /**
     * Set when a game is paused but still loaded; this adds Resume to the main menu. While it is
     * true, paint skips drawing state 2.
     */
    private static boolean resumeAvailable;
    /**
     * Left edge of the view in level pixels, in 16.16 fixed point. Player and actor x share this
     * space, so a screen x is (x - scrollX) >> 16.
     */
    public static int scrollX;
    /**
     * Scroll added per tick; restartLevel sets it to SCROLL_FAST. Background and cloud drift run
     * only while it is positive.
     */
    private static int scrollSpeed;
    /**
     * Player mode: 0 flying, 1 crashing until the crash animation ends, 2 out of fuel and sinking,
     * 4 lost, which sends play to state 5 on the next tick.
     */
    public static int playMode;
    /**
     * Animation index of playerFrame, carried from one draw to the next and set to -1 whenever the
     * body frame is replaced.
     */
    private static int weaponFrame;
    /**
     * Animation index of the cannon overlay: -1 is idle and is drawn at frame 0, while 0 starts a
     * firing cycle.
     */
    private static int cannonFrame;
    /**
     * 5 moving right, 6 moving left, 8 level. It picks the body and cannon frames and the shot
     * angle used by computeTargetX.
     */
    private static int playerDirection;
    /**
     * Body frame: spriteSets[0] 61 to 64, or 23 while crashing. playerOverlay and playerOverlay2
     * are the cannon frames drawn over it.
     */
    public static Frame playerFrame;
    private static Frame playerOverlay;
    private static Frame playerOverlay2;
    /**
     * Hit points rather than ammunition: 8, or 12 and 14 with the armor items, and each damaging
     * tile touched takes one. shownAmmo keeps the value from before the last hit until the health
     * bar has blinked long enough.
     */
    public static int ammo;
    public static int score;
    /**
     * Score at the moment play ended. It feeds the high-score check and table, because
     * setPlayMode(4) and stopGame put score back to its level-start value.
     */
    public static int finalScore;
    /**
     * Fuel in ticks: 1800, or 3600 with item 3. It is counted down in play mode 0, and below zero
     * it switches the player to mode 2.
     */
    public static int timeLeft;
    /**
     * Bombs for this level: 10, or 20 with item 2. missileCount is 10 with either missile item and
     * 0 otherwise.
     */
    public static int bombCount;
    private static int missileCount;
    public static int shownAmmo;
    /**
     * Ticks until the next volley may fire. bombCooldown (50) and missileCooldown (30) do the same
     * for bombs and missiles, and all three count down only in play mode 0.
     */
    private static int fireCooldown;
    private static int bombCooldown;
    private static int missileCooldown;
    /**
     * Shots left in the current volley. When it reaches 0 the cooldown is set and it goes back to
     * 1.
     */
    private static int burstShots;
    private static boolean firing;
    /**
     * True with missile item 5, which launches kind 29 with no vertical speed instead of kind 28.
     */
    private static boolean missileReady;
    public static boolean levelComplete;
    /**
     * Read at the end of the level: 0 lets the level be cleared, and any other value sends it to
     * the failed state 4. restartLevel resets it to 0.
     */
    public static int screenShake;
    /**
     * Player position in 16.16 fixed point: x in level pixels, y in screen pixels before the
     * camera offset is added.
     */
    public static Vector2 playerPos;
    /**
     * Fifteen recycled actors handed out by spawnSprite(true, ...); the player's shots, bombs,
     * missiles and super bombs come from here. An actor whose phase is 2 is free.
     */
    private static Actor[] enemyPool;
    /**
     * Twenty recycled actors handed out by spawnSprite(false, ...). They are updated with
     * updateAi(false) and drawn before the player.
     */
    public static Actor[] bulletPool;
    /**
     * Level actors in file order. Each one moves to activeSprites once it comes within 1.5 screen
     * widths of the view, and its slot is set to null. The scan stops at the first actor still too
     * far ahead, so x must never decrease along the array.
     */
    private static Actor[] spawnQueue;
    /**
     * Live level actors sit in [0, activeCount). Each tick copies the survivors into spareSprites
     * and swaps the two arrays, so entries at or past activeCount are stale.
     */
    public static Actor[] activeSprites;
    private static Actor[] spareSprites;
    /**
     * Queue position where the next spawn scan starts.
     */
    private static int spawnIndex;
    public static int activeCount;
    /**
     * Time a timed state began. It drives the 2-second waits of states 3 and 4 and the half-second
     * wait of state 7.
     */
    private static long stateStartTime;
    public static SoundPlayer sound;
    /**
     * Fuel bar bookkeeping: ammoBarTarget is ticks of fuel per bar pixel, ammoBarStep is the fuel
     * left when the last pixel was removed, and ammoBarWidth is the pixels shown. With 1800 ticks
     * and a 60-pixel bar, one pixel goes every 30 ticks.
     */
    private static int ammoBarTarget;
    private static int ammoBarStep;
    private static int ammoBarWidth;
    /**
     * Health bar bookkeeping: ammoBarMax is pixels per hit point, ammoLast the hit points last
     * drawn, and ammoBarFill the pixels shown. A 56-pixel bar with 8 points gives 7 pixels each.
     */
    private static int ammoBarMax;
    private static int ammoLast;
    private static int ammoBarFill;
    /**
     * Name offered in name entry. It starts as HighScores.defaultName and is replaced by each
     * accepted entry.
     */
    public static String playerName;
    /**
     * Set when name entry is reached with a score that does not make the table, and when state 7
     * goes straight to the high-score menu.
     */
    public static boolean newHighScore;
    /**
     * Shop price in score points of each item index 0 to 8: two cannons, double bombs, double
     * fuel, two missile types, two armors and the one-use super bomb, in the order of the name
     * keys in paintShop.
     */
    private static short[] scoreCosts = {2000, 4000, 5000, 6000, 3000, 4000, 5000, 8000, 5000};
    /**
     * Item highlighted in the shop; the left and right keys skip items already owned.
     */
    private static int selectedWeapon;
    /**
     * Frame of the shop's fitting animation, which runs once after equipItem sets radarAnimating.
     * hudFrame animates shop layer 2 continuously.
     */
    private static int radarFrame;
    private static int hudFrame;
    /**
     * Shop items owned, using the same 0..8 index as scoreCosts. equipItem keeps the pairs 0/1 and
     * 4/5 exclusive, and item 8 is cleared when the super bomb is fired.
     */
    public static boolean[] weaponOwned;
    /**
     * Image, texts and font of the level-end, game-over and victory screens. changeState loads
     * them and frees them when those states are left.
     */
    private static Image endImage;
    /**
     * Play background built by loadBackground. The shop loads its own, and most state changes drop
     * it.
     */
    private static Image backgroundImage;
    private static String endText;
    private static String endText2;
    private static BitmapFont endFont;
    /**
     * Optional score bar image. scoreBarX moves it right by one button width when the on-screen
     * buttons would cover it.
     */
    private static Image scoreBarImage = null;
    private static int scoreBarX = 0;
    /**
     * Fixed-point scroll of the background image, wrapped to 0 once it passes the image width.
     */
    private static int bgScrollX;
    /**
     * Background style from the level file; it is the row used in bgTable.
     */
    private static int bgIndex;
    /**
     * Y of the background image: bottom-aligned just above the bottom bar, or 0 for a vertically
     * tiled image.
     */
    private static int bgY;
    /**
     * One row per background style: {1 to tile the image down the screen, image number, palette
     * number or -1 for an unpaletted image, sky fill color}. Style 0 is /back0.png with /back0.pal
     * on sky color 11447529.
     */
    private static int[][] bgTable = {{0, 0, 0, 11447529}, {0, 0, 1, 0}, {1, 2, -1, 0}};
    /**
     * Three clouds for background style 0: cloudX in fixed point, cloudY in pixels, and
     * cloudTimers counting the ticks to wait off-screen before coming back on the right.
     */
    private static int[] cloudTimers;
    private static int[] cloudX;
    private static int[] cloudY;
    /**
     * Bitmap fonts. A font whose glyph data cannot be loaded draws with the system font, in the
     * colors set by loadResources.
     */
    public static BitmapFont fontSmall;
    public static BitmapFont fontLarge;
    /**
     * Requests a redraw of the bottom HUD. paintGame sets it true itself on every frame it draws.
     */
    public static boolean hudDirty;
    private static NameEntry nameEntry;
    /**
     * Cannon fitted: -1 none, 0 from item 0, 1 from item 1. It picks the cannon overlays, the shot
     * pattern and the cooldowns.
     */
    public static int weaponType;
    // Screen shake offsets (x, y) played back one per frame.
    private static final int[][] SHAKE_OFFSETS = {{0, 2}, {-2, 4}, {0, 0}, {2, 0}, {0, 2}, {0, -2}, {-2, 4}, {-2, 2},
            {-2, 0}, {0, 2}, {2, 2}, {2, 4}, {0, 4}, {2, 2}, {0, 0}, {-2, 0}, {0, 4}, {0, 2}, {2, 2}, {2, 4}, {2, 0},
            {0, 4}, {-2, 4}, {-2, 2}};
    /**
     * -1 while no shake runs. Otherwise it is the next SHAKE_OFFSETS row, advanced by each
     * paintGame and reset to -1 after the last row.
     */
    public static int shakeIndex = -1;
    /**
     * Full-screen image for the splash and loading screens, drawn over a fill of provColor.
     */
    private static Image provImage;
    private static int provColor;
    /**
     * Cleared at the start of paintGame and checked after all actors are drawn, so the white flash
     * shows only if something sets it during that frame's drawing.
     */
    public static boolean flashWhite;
    /**
     * Vertical pixel offset that puts the level's bottom just above the bottom bar, computed in
     * loadLevel. cameraY starts there and rises as the player climbs; going down brings it back
     * toward groundOffset.
     */
    private static int groundOffset;
    public static int cameraY;
    /**
     * Height of the radar strip at the top when the radar HUD is used, else 0. It is added to
     * cameraY when drawing.
     */
    private static int hudOffset = 0;
    /**
     * When true the cannon fires without the fire key. The options menu toggles it.
     */
    public static boolean autoFire = true;
    /**
     * 1 when the main menu has no Resume entry. Adding it to the selected index gives the same
     * case numbers as a menu with Resume.
     */
    private static int menuIndexOffset;
    /**
     * Counts 0..19, once per tick; values above 10 are the visible phase of each blink.
     */
    private static int blinkCounter;
    /**
     * Blinking frames the health bar has counted since the last hit; at 20, shownAmmo catches up
     * with ammo.
     */
    private static int healthBlinkTicks;
    /**
     * Loading screen frame and fill images. The plain bar is drawn when either one is missing.
     */
    private static Image loaderFrame;
    private static Image loaderBar;
    /**
     * Level stage: 0 normal control; 1 forced descent until the player touches a damaging tile,
     * which sets 2; 3 ends the level once the last actor has left. Any value above 1 halves the
     * scroll speed, and the player's controls work only at 0.
     */
    public static int levelPhase;
    /**
     * Set by equipItem so the shop plays its fitting animation once. It is cleared at the
     * animation's last frame or when the shop is left.
     */
    private static boolean radarAnimating;
    /**
     * Left x of the centered HUD bar, set by fillBarSides. paintShop resets it to 0 first, so a
     * bar at least as wide as the screen starts at 0.
     */
    private static int centerX;
    /**
     * Screen y where the bottom bar starts; paintGame clips the play field above it.
     */
    public static int bottomY;
    /**
     * Geometry of the plain loading bar used when the loader images are missing.
     */
    private static int barX;
    private static int barBaseY = 0;
    private static int barWidth = 100;
    private static int barHeight = 6;
    private static int barFillColor = 2897752;
    private static int barFrameColor = 2897752;
    /**
     * Loading progress in 0..progressMax steps (ten). It is -1 until the first setLoadProgress and
     * drives the bar in state 0.
     */
    private static int progressValue = -1;
    private static int progressMax = 10;
    /**
     * While true, every setProgress repaints, and paint draws progressPixels percent of a red line
     * along the bottom.
     */
    private static boolean showProgress = false;
    private static int progressPixels = 0;
    /**
     * Adds a WAP entry to the main menu that opens WAP_URL.
     */
    public static boolean wapEnabled = false;
    /**
     * Adds the vibration entry to the options menu; the setting itself is
     * SoundPlayer.vibrateEnabled.
     */
    private static boolean vibrationOn = false;
    /**
     * Adds the controls entry to the options menu.
     */
    public static boolean setCtrl = false;
    /**
     * Asks updateMenu to restart the intro music on its next run while the MIDlet is not paused.
     */
    public static boolean soundRestart = false;
    /**
     * Level index last reached when play ended. The high-score table stores it as lastLevelNumber
     * + 1.
     */
    private static int lastLevelNumber;
    /**
     * Score when the level started. Losing the level or quitting puts score back to this value.
     */
    private static int savedScore;
    /**
     * Makes state 9 repaint its background and buttons once; the name entry itself is drawn every
     * frame.
     */
    public static boolean dirtyUI = true;
    /**
     * Set by pauseGame during play. 200 ms later, tick presses the right soft key, which opens the
     * main menu with Resume.
     */
    private static long lastTouchTime = 0L;
    private static boolean pendingTouchReset = false;
    /**
     * First prompt line shown and how many lines fit, used to scroll long texts in states 5 and 8.
     */
    private static int menuScroll = 0;
    private static String[] menuLines;
    private static int menuVisibleLines = 0;
    /**
     * BSMS: after game over, offer to text the score before the continue prompt.
     */
    private static boolean sendSms = false;
    /**
     * Number and message prefix for the score and purchase texts, picked from '|'-separated
     * descriptor lists in loadResources.
     */
    private static String smsNumber = null;
    private static String smsPrefix = null;
    /**
     * FTP: shop items the score cannot pay for may be bought by text message. It also turns off
     * the high-score download.
     */
    private static boolean smsEnabled = false;
    /**
     * Enables the online high-score entry, and lets scores that miss the table still reach name
     * entry.
     */
    public static boolean downloadAllowed = true;
    /**
     * Value of a system property read in loadResources, without its leading '+'. Its prefix
     * selects which entry of the SMS lists is used.
     */
    private static String smsCode = null;
    /**
     * ORIENT property: 1 needs the screen taller than wide, 2 wider than tall, and 0 accepts both.
     * A wrong shape sets flipScreen; tick then idles and paint shows only /noflip.png.
     */
    private static int orientation = 0;
    private static boolean flipScreen = false;
    private static Image flipImage = null;
    /**
     * Size reported by sizeChanged and applied by the next tick; -1 when no size is waiting.
     */
    public static int pendingWidth = -1;
    public static int pendingHeight = -1;
    /**
     * FONTUP property: pixels added to the y of the bomb and missile counters.
     */
    private static int fontOffset = 0;
    /**
     * While true, paint blanks the screen, so the resize work in tick shows no half-built frames.
     */
    private static boolean transition = false;
    /**
     * One-element arrays holding drawScrollingText's state: scroll step, stage 0..4, time the
     * stage began, and time of the last step.
     */
    private static int[] scrollStepArr = new int[1];
    private static int[] scrollStateArr = new int[1];
    private static long[] scrollTimeArr = new long[1];
    private static long[] scrollTickArr = new long[1];
    /**
     * Starts negative. tick stores the current time here once a stored counter runs out, and from
     * then on paint keeps pausing play or opening the about screen.
     */
    static long alarmTime = -57685L;
    /**
     * Names held as arrays of character codes. verifyProperty turns encodedKeyG, encodedKeyI and
     * encodedKeyJ into strings with new String.
     */
    static byte[] appPropertyKey;
    static byte[] encodedKeyB;
    static byte[] encodedKeyC;
    static byte[] propertyKey;
    static byte[] referenceKey;
    static byte[] encodedKeyF;
    static byte[] encodedKeyG;
    static byte[] encodedKeyH;
    static byte[] encodedKeyI;
    private static byte[] encodedKeyJ;
    /**
     * Range for randomSeed. rndMax is also the default value of the counters read in tick.
     */
    private static int rndMax;
    private static int rndMin;
    /**
     * Four values from randomSeed, each halved. loadResources replaces the first with the result
     * of verifyProperty.
     */
    static int[] rndSeeds;
    /**
     * Position of a play-area touch that hit no button, or -1111 when there is none.
     * updateMovement turns it into direction keys.
     */
    private static int touchX;
    private static int touchY;
    /**
     * Touch areas checked by updateMovement, each {x, y, w, h, key, second key}; a key of 0
     * disables the area. paintGame builds them around the player, or paintTouchButtons installs
     * the on-screen buttons.
     */
    private static int[][] touchZones;
    /**
     * Frames left to show the pressed look of the bomb, missile and super-bomb radar icons; each
     * use sets its entry to 3.
     */
    private static byte[] hitFlashes;
    /**
     * True when the on-screen buttons are off. The top radar strip with tappable weapon icons is
     * then drawn, and the level is lowered by its height.
     */
    private static boolean hasRadar;
    /**
     * STLDIRB property: draw on-screen button columns on both sides and use them as the touch
     * zones.
     */
    public static boolean hasHud;
    /**
     * The eight button images /osb0 to /osb7. initOnScreenButtons loads them and leaving play
     * frees them.
     */
    public static Image[] osbImages;
    /**
     * Button images and key codes of the left and right columns, row by row from the top.
     */
    private static Image[] osbLeft;
    private static Image[] osbRight;
    private static int[] osbLeftIds;
    private static int[] osbRightIds;
    /**
     * Hit areas of the on-screen buttons, each {x, y, w, h, key, 0}. Slot 2 * row is a row's left
     * button and slot 2 * row + 1 its right one; slot 8 stays disabled.
     */
    private static int[][] touchButtons;
    /**
     * Button size taken from image 7 and its halves, the x of the two column centers, the row
     * spacing (a quarter of the screen height) and the first row's center (an eighth).
     */
    private static int osbW;
    private static int osbH;
    private static int osbHalfH;
    private static int osbHalfW;
    private static int osbLeftX;
    private static int osbRightX;
    private static int osbStep;
    private static int osbTop;
    /**
     * Padding added on every side of touch regions so small buttons are easier to hit; unitSize2
     * is twice it. updateScale sets it to the shorter screen side / 13.
     */
    public static int unitSize;
    public static int unitSize2;
    private static boolean touchActive;
    /**
     * Key code for each touch-region key value: 0 left soft key, 1 right soft key, 2 KEY_NUM5, 3
     * KEY_NUM6, 4 KEY_NUM4, 5 KEY_NUM2, 6 KEY_NUM8, 7 KEY_POUND, 8 KEY_STAR. setSoftKeys replaces
     * the first two.
     */
    private static int[] keyCodes;
    /**
     * Up to 100 tap regions, set while painting: {x, y, w, h, key value}, or {x, y, w, h, -1,
     * column, row} for name-entry cells. changeState and changeMenu clear them all.
     */
    private static int[][] touchRegions;
    /**
     * Press time and position used outside play to repeat a held touch. touchPending is true after
     * the first repeat.
     */
    private static long touchDownTime;
    private static boolean touchPending;
    private static int touchX0;
    private static int touchY0;
    /**
     * Size at the last resize handled in tick; a pending size equal to it is dropped.
     */
    public static int lastWidth;
    public static int lastHeight;

    static {
        byte[] heapSizeKey = {77, 73, 68, 108, 101, 116, 45, 72, 101, 97, 112, 45, 83, 105, 122, 101};
        appPropertyKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 110, 100, 111, 114};
        encodedKeyB = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 86, 101, 114, 115, 105,
                111, 110};
        encodedKeyC = new byte[]{77, 105, 99, 114, 111, 69, 100, 105, 116, 105, 111, 110, 46, 83, 68, 75};
        propertyKey = new byte[]{109, 105, 99, 114, 111, 101, 100, 105, 116, 105, 111, 110, 46, 112, 108, 97, 116,
                102, 111, 114, 109};
        referenceKey = new byte[]{77, 73, 68, 108, 101, 116, 45, 86, 101, 114, 115, 105, 111, 110};
        encodedKeyF = new byte[]{77, 73, 68, 108, 101, 116, 45, 67, 76, 68, 67};
        encodedKeyG = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 83, 105, 122, 101};
        encodedKeyH = new byte[]{77, 73, 68, 108, 101, 116, 45, 74, 97, 114, 45, 85, 82, 76};
        encodedKeyI = new byte[]{77, 73, 68, 108, 101, 116, 45, 77, 73, 68, 80};
        encodedKeyJ = new byte[]{47, 77, 69, 84, 65, 45, 73, 78, 70, 47, 77, 65, 78, 73, 70, 69, 83, 84, 46, 77, 70};
        // rndMax and rndMin must be set before the randomSeed calls below. Those calls take a
        // remainder by rndMax - rndMin, which would divide by zero while both are still 0.
        rndMax = 187335;
        rndMin = 138693;
        rndSeeds = new int[]{randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1, randomSeed() >> 1};
        touchX = -1111;
        touchY = -1111;
        touchZones = null;
        hitFlashes = new byte[]{0, 0, 0};
        hasRadar = false;
        hasHud = false;
        osbImages = null;
        osbLeft = null;
        osbRight = null;
        osbLeftIds = null;
        osbRightIds = null;
        // Nine rows: initOnScreenButtons fills slots 0 to 7, and slot 8 keeps key 0, which
        // updateMovement skips.
        touchButtons = new int[9][6];
        // Default padding until updateScale runs in loadResources.
        unitSize = 15;
        unitSize2 = 15 << 1;
        touchActive = false;
        keyCodes = new int[]{GameLib.softKeyLeftCode, GameLib.softKeyRightCode, Canvas.KEY_NUM5, Canvas.KEY_NUM6,
                Canvas.KEY_NUM4, Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_POUND, Canvas.KEY_STAR};
        touchRegions = new int[100][];
        touchDownTime = 0L;
        touchPending = false;
        touchX0 = 0;
        touchY0 = 0;
    }

    /**
     * Shows the optional provider screens /prov and /prov2 for 1.5 seconds each on their ProvColor
     * backgrounds, then the logo, and hands over to the loading state 0. Each step has its own
     * try, so a missing image skips only that step. When the logo sprite set 6 loads, state 10's
     * paint animates it and switches to state 0 after the last frame; without the set, the /logo
     * image shows for 1.5 seconds and state 0 starts here.
     */
    public static final void showSplash() {
        // Both are -1, so the first changeState finds no previous state to clean up.
        lastState = -1;
        currentState = -1;
        try {
            provColor = GameLib.getIntProperty("ProvColor", 16777215);
            provImage = GameLib.loadImage("/prov");
            if (provImage != null) {
                // State 10's paint fills the screen with provColor and centers provImage.
                // repaintNow is called to draw it before the thread sleeps.
                changeState(10);
                GameLib.canvas.repaintNow();
                Thread.sleep(1500L);
            }
        } catch (Exception e) {
        }
        try {
            provColor = GameLib.getIntProperty("ProvColor2", 16777215);
            provImage = GameLib.loadImage("/prov2");
            if (provImage != null) {
                // changeState(10) from state 10 would set provImage to null and unload set 6 on
                // the way out, so it is called only when not already in state 10.
                if (currentState != 10) {
                    changeState(10);
                }
                GameLib.canvas.repaintNow();
                Thread.sleep(1500L);
            }
        } catch (Exception e) {
        }
        try {
            // Drop the provider image and color before loading the logo, freeing memory for the
            // sprite set.
            provColor = 16777215;
            provImage = null;
            GameLib.collectGarbage();
            loadSpriteSet(6, "logo");
            // The logo sprite set did not load.
            if (spriteSets[6] == null) {
                try {
                    provImage = GameLib.loadImage("/logo");
                    if (currentState != 10) {
                        changeState(10);
                    }
                    GameLib.canvas.repaintNow();
                    Thread.sleep(1500L);
                } catch (Throwable th) {
                }
                // Still inside the outer try, so this runs whether or not the /logo image could be
                // shown.
                changeState(0);
            } else if (currentState != 10) {
                changeState(10);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Runs from tick in state 0. It reads descriptor settings and loads fonts, shared sprite sets,
     * actor pools, sounds, options and the SMS setup, moving the loading bar from 10 to 100, and
     * ends in state 8 with the sound question. If it throws, the state stays 0 and the next tick
     * runs it again from the start.
     */
    private static void loadResources() {
        orientation = GameLib.getIntProperty("ORIENT", 0);
        // Only a required orientation checks the current shape; with 0, flipScreen stays false.
        if (orientation > 0) {
            if ((orientation == 1 && GameCanvas.screenWidth > GameCanvas.screenHeight)
                    || (orientation == 2 && GameCanvas.screenWidth < GameCanvas.screenHeight)) {
                flipScreen = true;
            } else {
                flipScreen = false;
            }
        }
        try {
            // Show the menu background, the /heli image and the small logo behind the loading bar
            // as soon as they are loaded.
            loadMenuBackground();
            provImage = GameLib.loadImage("/heli");
            MenuScreen.footerImage = GameLib.loadImage("/logosmall");
            if (MenuScreen.background != null || provImage != null) {
                GameLib.canvas.repaintNow();
            }
        } catch (Exception e) {
        }
        try {
            loaderFrame = GameLib.loadImage("/loader_frame");
            loaderBar = GameLib.loadImage("/losder");
            scoreBarImage = GameLib.loadImage("/scorebar");
        } catch (Exception e) {
        }
        // Each setLoadProgress repaints, so the bar advances between the slow steps.
        setLoadProgress(10);
        loadSpriteSet(0, null);
        setLoadProgress(20);
        fontSmall = new BitmapFont();
        fontSmall.load("/fonts/");
        // No glyphs means the bitmap font failed to load, so fall back to the system font with
        // fixed colors.
        if (fontSmall.glyphChars[0] == null) {
            fontSmall.useSystemFont = true;
            fontSmall.textColor = 16777056;
            fontSmall.outlineColor = 1052688;
        }
        fontLarge = new BitmapFont();
        fontLarge.load("/fonts/menu/");
        if (fontLarge.glyphChars[0] == null) {
            fontLarge.useSystemFont = true;
            fontLarge.textColor = 16777215;
        }
        setLoadProgress(25);
        updateLayout();
        // Key for verifyProperty: a third of the canvas width, or a third of the WW3 property when
        // that is set.
        int thirdWidth = ((Displayable) GameLib.canvas).getWidth() / 3;
        if (GameLib.getIntProperty("WW3", 0) > 0) {
            thirdWidth = GameLib.getIntProperty("WW3", 0) / 3;
        }
        rndSeeds[0] = verifyProperty("UVL", thirdWidth);
        loadSpriteSet(5, null);
        setLoadProgress(30);
        currentLevel = 0;
        playerPos = new Vector2(0, 0);
        weaponOwned = new boolean[9];
        fireCooldown = 12;
        burstShots = 1;
        HighScores.initDefaults();
        HighScores.load();
        playerName = HighScores.defaultName;
        setLoadProgress(35);
        cloudTimers = new int[3];
        cloudX = new int[3];
        cloudY = new int[3];
        // Start each cloud at a random x within 1.5 screen widths and a random y in the top third
        // of the screen, with a random delay of up to 89 ticks.
        for (int i = 0; i < 3; i++) {
            cloudTimers[i] = randomInt(90);
            cloudX[i] = randomInt(GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1)) << 16;
            cloudY[i] = randomInt(GameCanvas.screenHeight / 3);
        }
        // Every pooled actor is created up front with phase 2 (free), so spawnSprite never
        // allocates during play.
        enemyPool = new Actor[15];
        for (int i = 14; i >= 0; i--) {
            enemyPool[i] = new Actor(25);
            enemyPool[i].phase = 2;
        }
        bulletPool = new Actor[20];
        for (int i = 19; i >= 0; i--) {
            bulletPool[i] = new Actor(25);
            bulletPool[i].phase = 2;
        }
        activeSprites = new Actor[30];
        spareSprites = new Actor[30];
        setLoadProgress(40);
        // Order must match the SND_ constants.
        String[] soundNames = {"/sound/intro", "/sound/game_over", "/sound/level_complete", "/sound/level_lose",
                "/sound/bomb", "/sound/gun", "/sound/tank", "/sound/rocket", "/sound/impact", "/sound/boom",
                "/sound/superbomb", "/sound/win_game", "/sound/atomic"};
        // SMTYPE and SMSTST go to SoundPlayer as its type and test flag. Sound stays off (ready
        // false) until the player answers the sound question or turns it on in the options.
        int soundType = GameLib.getIntProperty("SMTYPE", 0);
        boolean soundTest = GameLib.getIntProperty("SMSTST", 0) == 1;
        sound = new SoundPlayer(GameLib.midlet, GameLib.canvas, soundNames, soundType, soundTest);
        sound.setPriority(GameLib.getString("SOUND_PRIORITY"));
        SoundPlayer.ready = false;
        MenuScreen.loadOptions();
        // Descriptor switches: each string is compared as given, so only the exact value turns a
        // feature on.
        if (GameLib.getString("WapJava").equals("1")) {
            wapEnabled = true;
        }
        if (GameLib.getString("VP").equals("TRUE")) {
            vibrationOn = true;
        }
        if (GameLib.getString("SETC").equals("TRUE")) {
            setCtrl = true;
        }
        // Downloads are off when ONS is 0 or OWapJava is not 1.
        if (GameLib.getString("ONS").equals("0") || !GameLib.getString("OWapJava").equals("1")) {
            downloadAllowed = false;
        }
        if (GameLib.getString("BSMS").equals("1")) {
            sendSms = true;
        }
        if (GameLib.getString("FTP").equals("1")) {
            smsEnabled = true;
            downloadAllowed = false;
        }
        try {
            // System property whose name is stored as character codes; any failure leaves smsCode
            // null.
            byte[] scKeyChars = {119, 105, 114, 101, 108, 101, 115, 115, 46, 109, 101, 115, 115, 97, 103, 105, 110,
                    103, 46, 115, 109, 115, 46, 115, 109, 115, 99};
            smsCode = System.getProperty(new String(scKeyChars));
        } catch (Throwable t) {
        }
        // Drop a leading '+' so the value can be matched against plain SMSC_CODES prefixes.
        if (smsCode != null && smsCode.startsWith("+")) {
            smsCode = smsCode.substring(1);
        }
        // With FTP on, SMSC_CODES, SMS_NUM, SMS_PREFIX and SMS_PRICE are parallel '|'-separated
        // lists. The first code that prefixes smsCode picks the entry used from the other lists,
        // an empty code list picks entry 0, and no match turns SMS off. A list shorter than the
        // match falls back to its first entry: with SMS_NUM "A|B", a match at 1 uses B and a match
        // at 2 uses A.
        if (smsEnabled) {
            try {
                String[] parts = GameLib.split(GameLib.getString("SMSC_CODES"), '|');
                int matchIdx = -1;
                if (parts == null || parts[0].length() <= 0) {
                    matchIdx = 0;
                } else if (smsCode != null) {
                    for (int i = 0; i < parts.length; i++) {
                        if (smsCode.startsWith(parts[i])) {
                            matchIdx = i;
                            break;
                        }
                    }
                } else {
                    matchIdx = -1;
                }
                if (matchIdx >= 0) {
                    String[] numParts = GameLib.split(GameLib.getString("SMS_NUM"), '|');
                    smsNumber = numParts.length > matchIdx ? numParts[matchIdx] : numParts[0];
                    if (smsNumber != null && smsNumber.length() > 0) {
                        String smsTextParam = GameLib.getString("SMS_TEXT");
                        String[] prefixParts = GameLib.split(GameLib.getString("SMS_PREFIX"), '|');
                        smsPrefix = prefixParts.length > matchIdx ? prefixParts[matchIdx] : prefixParts[0];
                        try {
                            // An optional HC-MP-suffix application property is appended to the
                            // prefix after a space.
                            String suffix = GameLib.midlet.getAppProperty("HC-MP-suffix");
                            if (suffix != null && suffix.length() > 0) {
                                smsPrefix = new StringBuffer().append(smsPrefix).append(" ").append(suffix)
                                        .toString();
                            }
                        } catch (Throwable t) {
                        }
                        String[] priceParts = GameLib.split(GameLib.getString("SMS_PRICE"), '|');
                        String priceValue = priceParts.length > matchIdx ? priceParts[matchIdx] : priceParts[0];
                        // Replace the first [param_sms_price] in SMS_TEXT with the chosen price
                        // and store the result back, so every later prompt that shows SMS_TEXT
                        // carries the price.
                        String placeholder = "[param_sms_price]";
                        int pos = smsTextParam.indexOf(placeholder);
                        if (pos >= 0) {
                            smsTextParam = new StringBuffer().append(smsTextParam.substring(0, pos))
                                    .append(priceValue).append(smsTextParam.substring(pos + placeholder.length()))
                                    .toString();
                        }
                        GameLib.setString("SMS_TEXT", smsTextParam);
                    }
                } else {
                    smsEnabled = false;
                }
            } catch (Exception e) {
                // Any failure while reading the lists turns SMS purchases off.
                smsNumber = null;
                smsEnabled = false;
            }
        } else {
            // Without FTP, the number and prefix are used whole, with no list splitting.
            smsNumber = GameLib.getString("SMS_NUM");
            smsPrefix = GameLib.getString("SMS_PREFIX");
        }
        hasHud = GameLib.getIntProperty("STLDIRB", 0) == 1;
        updateScale();
        GameLib.getIntProperty("ARDRPNL", 0);
        fontOffset = GameLib.getIntProperty("FONTUP", 0);
        GameLib.getString("URLH");
        // RDWTICK, default 30, becomes GameLib.redrawTick.
        GameLib.redrawTick = GameLib.getIntProperty("RDWTICK", 30);
        resumeAvailable = false;
        setLoadProgress(90);
        MenuScreen.loadProgress(0);
        MenuScreen.menuSprites = spriteSets[5];
        MenuScreen.initLayout();
        setLoadProgress(95);
        // First screen after loading: the sound question (smsStage 0, text ENSOU) in state 8.
        smsStage = 0;
        menuLines = null;
        statusKey = "ENSOU";
        loadSpriteSet(4, null);
        setLoadProgress(100);
        changeState(8);
    }

    /**
     * Recomputes how many tiles fit on the screen; it runs at load and after each resize.
     */
    private static final void updateLayout() {
        visibleColumns = (GameCanvas.screenWidth / 24) + 1;
        visibleRows = GameCanvas.screenHeight / 24;
        groundLine = 336;
    }

    /**
     * Sets the touch padding from the shorter screen side: a 176 x 208 screen gives 176 / 13 = 13
     * and unitSize2 26.
     */
    private static final void updateScale() {
        int screenSize = GameCanvas.screenWidth < GameCanvas.screenHeight ? GameCanvas.screenWidth
                : GameCanvas.screenHeight;
        unitSize = screenSize / 13;
        unitSize2 = unitSize << 1;
    }

    /**
     * Loads currentLevel afresh and resets everything a level needs. The current state is parked
     * at -1 during the load, so tick and paint skip it, and restored at the end. loadLevel must
     * come before setPlayMode(0), which reads the tileData, groundOffset and sprite set 0 that
     * loadLevel sets up.
     */
    private static void restartLevel() {
        int prevState = currentState;
        currentState = -1;
        setProgress(0);
        MenuScreen.saveProgress(0);
        // Free every pooled actor left from the previous attempt.
        clearSprites();
        sound.stop();
        try {
            loadLevel(currentLevel);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setProgress(50);
        loadBackground();
        setProgress(90);
        // Reset the view and forget any touch held before the restart.
        bgScrollX = 0;
        scrollX = 0;
        touchX = -1111;
        touchY = -1111;
        if (hasHud) {
            initOnScreenButtons();
        }
        setPlayMode(0);
        screenShake = 0;
        scrollSpeed = SCROLL_FAST;
        levelComplete = false;
        spawnIndex = 0;
        activeCount = 0;
        // Clear both active arrays so no actor from the last attempt survives the next swap.
        for (int i = 0; i < activeSprites.length; i++) {
            activeSprites[i] = null;
            spareSprites[i] = null;
        }
        setProgress(100);
        showProgress = false;
        GameLib.collectGarbage();
        currentState = prevState;
        // Restart the tick timestamp from now and drop keys pressed while loading.
        GameLib.lastTickTime = System.currentTimeMillis();
        GameLib.clearKeys();
    }

    /**
     * Loads sprite set setIdx from the image sheet /<setIdx> (or /<name>) and its layout file, the
     * same name plus .bin. The layout is a short sprite count, then x and y as shorts and width
     * and height as unsigned bytes for each sprite, then a short frame count, with each Frame
     * reading its own data. Set 0, for example, reads /0 and /0.bin. A set whose sheet is already
     * loaded is left alone; read errors are printed, and entries not yet read stay null.
     */
    private static void loadSpriteSet(int setIdx, String name) {
        String baseName = "/" + setIdx;
        if (name != null) {
            baseName = "/" + name;
        }
        // The three tables are created on first use, with room for sets 0 to 6.
        if (frameSetHeaders == null) {
            frameSetHeaders = new Sprite[7];
        }
        if (frameSetHeaders[setIdx] != null) {
            return;
        }
        if (frameSets == null) {
            frameSets = new Sprite[7][];
        }
        if (spriteSets == null) {
            spriteSets = new Frame[7][];
        }
        try {
            frameSetHeaders[setIdx] = new Sprite(baseName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GameLib.collectGarbage();
        try {
            DataInputStream data = new DataInputStream(GameLib.getResourceStream(new StringBuffer().append(baseName)
                    .append(".bin").toString()));
            short numSprites = data.readShort();
            frameSets[setIdx] = new Sprite[numSprites];
            for (int i = 0; i < numSprites; i++) {
                short x = data.readShort();
                short y = data.readShort();
                int w = data.readUnsignedByte();
                int h = data.readUnsignedByte();
                frameSets[setIdx][i] = new Sprite(x, y, w, h, frameSetHeaders[setIdx]);
            }
            short numFrames = data.readShort();
            spriteSets[setIdx] = new Frame[numFrames];
            for (int i = 0; i < numFrames; i++) {
                spriteSets[setIdx][i] = new Frame();
                spriteSets[setIdx][i].read(setIdx, data);
            }
            data.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads /<levelIdx>.lvl.bin: a background style byte, the level width and height in tiles, the
     * run-length coded tile rows and the level actors. It then loads sprite set 0 and the level's
     * tile set and works out the vertical placement. It also records the current score as the
     * level-start score.
     */
    private static void loadLevel(int levelIdx) throws IOException {
        savedScore = score;
        DataInputStream data = new DataInputStream(GameLib.getResourceStream(new StringBuffer().append("/")
                .append(levelIdx).append(".lvl.bin").toString()));
        // Stop any shake carried over from the last level.
        shakeIndex = -1;
        bgIndex = data.readByte();
        levelWidth = data.readShort();
        levelHeight = data.readShort();
        levelPixelWidth = levelWidth * 24;
        setProgress(5);
        tileData = new short[levelWidth * levelHeight];
        setProgress(10);
        // Each row is run-length coded: runs alternate between empty cells and stored tiles.
        for (int row = 0; row < levelHeight; row++) {
            // Each row starts with an empty run, because the first count byte read flips toggle to
            // 1. Bytes 3, 2, t1, t2 give three empty cells followed by tiles t1 and t2, and a
            // count of 0 only flips toggle. A count left over when the row is full is dropped,
            // since rle and toggle are reset for each row.
            int rle = 0;
            int toggle = 0;
            int idx = levelWidth * row;
            int col = 0;
            while (col < levelWidth) {
                if (rle > 0) {
                    if (toggle != 0) {
                        tileData[idx + col] = 16383;
                    } else {
                        tileData[idx + col] = data.readShort();
                    }
                    col++;
                    rle--;
                } else {
                    rle = data.readUnsignedByte();
                    toggle = toggle != 0 ? 0 : 1;
                }
            }
        }
        setProgress(15);
        // Level actors: a kind byte and x, y as unsigned shorts in pixels, stored as 16.16 fixed
        // point.
        int enemyCount = data.readUnsignedShort();
        spawnQueue = new Actor[enemyCount];
        for (int i = 0; i < enemyCount; i++) {
            int kind = data.readUnsignedByte();
            int x = data.readUnsignedShort();
            int y = data.readUnsignedShort();
            spawnQueue[i] = new Actor(kind);
            spawnQueue[i].pos.x = x << 16;
            spawnQueue[i].pos.y = y << 16;
        }
        data.close();
        setProgress(20);
        loadSpriteSet(0, null);
        // The radar strip is used exactly when the on-screen buttons are not, and its height
        // pushes the level down.
        hasRadar = !hasHud;
        if (hasRadar) {
            hudOffset = spriteSets[0][135].height;
        } else {
            hudOffset = 0;
        }
        // Place the level's bottom just above the bottom bar. groundOffset starts at minus the bar
        // and radar heights; a level taller than the screen is raised by its extra rows and a
        // shorter one lowered by the missing rows, and the screen height modulo 24 is added back.
        // Example: a 208-pixel screen (8 rows), a 40-pixel bar, no radar and 10 rows give -40,
        // then -40 - 48 = -88, then -88 + 16 = -72.
        groundOffset = -spriteSets[0][132].height - hudOffset;
        int availableRows = groundOffset / 24;
        if (levelHeight > visibleRows + availableRows) {
            groundOffset -= (levelHeight - visibleRows) * 24;
        } else {
            groundOffset += (visibleRows - levelHeight) * 24;
        }
        int bottomOffset = GameCanvas.screenHeight % 24;
        if (bottomOffset != 0) {
            groundOffset += bottomOffset;
        }
        // The view starts at the bottom of the level.
        cameraY = groundOffset;
        setProgress(40);
        // Background style 2 uses tile set 3; every other style uses set 2.
        spriteSetIndex = bgIndex == 2 ? 3 : 2;
        loadSpriteSet(spriteSetIndex, null);
        // Top of the bottom bar; paintGame clips the play field to this height.
        bottomY = GameCanvas.screenHeight - spriteSets[0][132].height;
    }

    /**
     * Advances the game by one frame. While the screen has the wrong orientation it only sleeps.
     * Otherwise it applies a pending resize and stops there for that frame, repeats a held touch
     * outside play, runs the current state's logic and, unless a case returned early, counts down
     * the stored counters. States move on by calling changeState, whose unloading and loading run
     * inside this call.
     */
    public static final void tick() {
        // A wrong orientation freezes the game until sizeChanged reports a usable shape.
        if (flipScreen) {
            try {
                Thread.sleep(100L);
                return;
            } catch (Throwable e) {
                return;
            }
        }
        // Apply a size recorded by sizeChanged; a size equal to the last one handled is dropped.
        if (pendingWidth != -1 && pendingHeight != -1) {
            GameCanvas.screenWidth = pendingWidth;
            GameCanvas.screenHeight = pendingHeight;
            pendingHeight = -1;
            pendingWidth = -1;
            if (lastWidth == GameCanvas.screenWidth && lastHeight == GameCanvas.screenHeight) {
                return;
            }
            // transition makes paint show black while layouts and assets are rebuilt for the new
            // size.
            transition = true;
            GameLib.canvas.repaintNow();
            try {
                updateLayout();
                updateScale();
                int savedState = currentState;
                int savedPrevState = lastState;
                // The splash state 10 is left as it is; every other state is rebuilt by passing
                // through the menu.
                if (savedState != 10) {
                    // With a game loaded, state 2 reloads the level and background at the new
                    // size. From play this leaves the game paused with Resume available; from
                    // states 3, 4 and 6, the later changeState(savedState) returns to them.
                    if (resumeAvailable || savedState == 2 || savedState == 3 || savedState == 4 || savedState == 6) {
                        if (savedState != 2) {
                            changeState(2);
                        }
                        try {
                            loadLevel(currentLevel);
                            loadBackground();
                        } catch (IOException e) {
                        }
                        if (savedState == 2) {
                            resumeAvailable = true;
                        }
                    }
                    // Rebuild the menu for the new size. The tile data and placement from
                    // loadLevel stay, while leaving state 2 frees sprite set 0 and the background
                    // again.
                    changeState(1);
                    changeMenu(0);
                    MenuScreen.initLayout();
                    backgroundImage = null;
                    if (savedState != 1 && savedState != 2) {
                        // Name entry is rebuilt for the new size: the old NameEntry is dropped so
                        // changeState(9) creates a new one, and the typed text is then put back.
                        String savedName = null;
                        if (savedState == 9 && nameEntry != null) {
                            savedName = nameEntry.text;
                            nameEntry = null;
                        }
                        changeState(savedState);
                        // Restore lastState, which the extra changeState calls overwrote, so Back
                        // from the restored state still returns to the right place.
                        lastState = savedPrevState;
                        if (savedState == 9 && savedName != null) {
                            nameEntry.text = savedName;
                        }
                    }
                }
            } finally {
                // Runs even if rebuilding throws, so the screen comes back and the next resize is
                // compared with this size.
                transition = false;
                lastWidth = GameCanvas.screenWidth;
                lastHeight = GameCanvas.screenHeight;
                GameCanvas.repaintDelay = 5;
                GameLib.collectGarbage();
                MenuScreen.needsRedraw = true;
                GameLib.lastTickTime = System.currentTimeMillis();
                GameLib.clearKeys();
            }
            return;
        }
        // A held touch outside the game repeats the press.
        try {
            if (currentState != 2 && touchDownTime > 0L
                    && System.currentTimeMillis() - touchDownTime >= (touchPending ? 200L : 800L)) {
                // The first repeat comes after 800 ms and later ones every 200 ms, because
                // touchPending is set after each repeat; pointerPressed clears it on a new press.
                pointerReleased();
                pointerPressed(touchX0, touchY0);
                touchPending = true;
            }
        } catch (Throwable th) {
        }
        // Cycles 0..19; blinking HUD parts show while it is above 10.
        blinkCounter = (blinkCounter + 1) % 20;
        switch (currentState) {
            case 0:
                // loadResources ends with changeState(8). If it throws, the state stays 0 and it
                // runs again next tick.
                try {
                    loadResources();
                } catch (Exception e) {
                }
                break;
            case 1:
                updateMenu();
                break;
            case 2:
                // After pauseGame, wait 200 ms and then press the right soft key to open the menu;
                // nothing else runs in those frames.
                if (pendingTouchReset) {
                    if (System.currentTimeMillis() - lastTouchTime <= 200L) {
                        return;
                    }
                    GameLib.keySoftRight = true;
                    pendingTouchReset = false;
                }
                // The right soft key pauses: Resume becomes available and the menu replaces play,
                // which frees the play assets and background.
                if (GameLib.keySoftRight) {
                    MenuScreen.needsRedraw = true;
                    resumeAvailable = true;
                    changeState(1);
                    changeMenu(0);
                    backgroundImage = null;
                    GameLib.collectGarbage();
                    break;
                }
                updateGameplay();
                break;
            case 3:
                // After 2 seconds, probe the next level file. If it is missing, the game is won
                // (state 7); otherwise the shop (state 6) opens before the next level.
                if (System.currentTimeMillis() - stateStartTime > 2000L) {
                    // lastLevelNumber records the new index for the high-score table.
                    lastLevelNumber = ++currentLevel;
                    InputStream stream = GameLib.getResourceStream(new StringBuffer().append("/")
                            .append(currentLevel).append(".lvl.bin").toString());
                    if (stream == null) {
                        currentLevel = 0;
                        changeState(7);
                    } else {
                        try {
                            stream.close();
                        } catch (Exception e) {
                        }
                        showProgress = true;
                        changeState(6);
                    }
                    MenuScreen.saveProgress(0);
                }
                break;
            case 4:
                // Level failed: after 2 seconds any key leads to the game-over prompts.
                if (System.currentTimeMillis() - stateStartTime > 2000L && GameLib.anyKey) {
                    changeState(5);
                }
                break;
            case 5:
            case 8:
                // Up and down scroll the prompt text one line at a time while lines remain below
                // or above.
                if (GameLib.keyDown) {
                    if (menuScroll + menuVisibleLines < menuLines.length) {
                        menuScroll++;
                    }
                    GameLib.keyDown = false;
                }
                if (GameLib.keyUp) {
                    if (menuScroll > 0) {
                        menuScroll--;
                    }
                    GameLib.keyUp = false;
                }
                // The left soft key or fire confirms the prompt chosen by smsStage.
                if (GameLib.keySoftLeft || GameLib.keyFire) {
                    GameLib.keyFire = false;
                    GameLib.keySoftLeft = false;
                    switch (smsStage) {
                        // Sound question answered yes: enable sound and go to the main menu,
                        // restarting the music.
                        case 0:
                            SoundPlayer.ready = true;
                            changeState(1);
                            changeMenu(0);
                            soundRestart = true;
                            break;
                        // New game confirmed over a paused one.
                        case 1:
                            resumeAvailable = false;
                            startNewGame();
                            break;
                        // Continue after game over. The level restarts with the score that
                        // setPlayMode(4) already put back to its level-start value.
                        case 2:
                            changeState(2);
                            showProgress = true;
                            restartLevel();
                            break;
                        // Exit confirmed: stop the game loop.
                        case 3:
                            GameLib.running = false;
                            break;
                        // Text the score: the prefix, the score, "++" and a checksum of that text,
                        // so prefix P and score 1200 send P1200++ followed by
                        // Checksum.compute("P1200++"). The send result picks the sent or failed
                        // prompt.
                        case 4: {
                            String smsText = new StringBuffer().append(smsPrefix).append(score).append("++")
                                    .toString();
                            String msg = new StringBuffer().append(smsText).append(Checksum.compute(smsText))
                                    .toString();
                            if (SmsSender.send(smsNumber, msg)) {
                                smsStage = 5;
                                statusKey = "SMS_OK";
                            } else {
                                smsStage = 6;
                                statusKey = "SMS_FAIL";
                            }
                            menuLines = null;
                            break;
                        }
                        // After a sent score, go on to the continue prompt.
                        case 5:
                            smsStage = 2;
                            menuLines = null;
                            statusKey = "CONT";
                            break;
                        // After a failed send, offer to send again.
                        case 6:
                            smsStage = 4;
                            statusKey = "SMS_TEXT";
                            menuLines = null;
                            break;
                        // Buy the shop item by text; the message is the prefix alone.
                        case 7: {
                            String smsCmd = smsPrefix;
                            if (SmsSender.send(smsNumber, smsCmd)) {
                                smsStage = 8;
                                statusKey = "SMS_OK";
                            } else {
                                smsStage = 9;
                                statusKey = "SMS_FAIL";
                            }
                            menuLines = null;
                            break;
                        }
                        // Purchase sent: grant the selected item, set score to 0 and reopen the
                        // shop.
                        case 8:
                            equipItem(selectedWeapon);
                            score = 0;
                            changeState(6);
                            break;
                        // Purchase failed: offer the purchase again from the message state.
                        case 9:
                            smsStage = 7;
                            statusKey = "SMS_TEXT";
                            changeState(8);
                            break;
                        default:
                            break;
                    }
                } else if (GameLib.keySoftRight) {
                    GameLib.keySoftRight = false;
                    MenuScreen.scrollTop = 0;
                    MenuScreen.selectedIndex = 0;
                    if (smsStage == 0) {
                        changeState(1);
                        changeMenu(0);
                    } else if (smsStage == 2) {
                        boolean isHigh = HighScores.isHighScore(finalScore);
                        if (isHigh || (downloadAllowed && finalScore > 0)) {
                            newHighScore = !isHigh;
                            changeState(9);
                        } else {
                            changeState(1);
                            changeMenu(0);
                        }
                    } else if (smsStage == 4 || smsStage == 6) {
                        // Declining to send or resend the score text goes to the continue prompt.
                        smsStage = 2;
                        menuLines = null;
                        statusKey = "CONT";
                    } else if (smsStage == 8) {
                        equipItem(selectedWeapon);
                        score = 0;
                        changeState(6);
                    } else if (smsStage == 7 || smsStage == 9) {
                        changeState(6);
                    } else {
                        // Stages 1, 3 and 5 return to the state the prompt was opened from.
                        changeState(lastState);
                    }
                }
                break;
            // Shop: confirm buys the highlighted item, the right soft key or bomb starts the
            // level, and left and right move the highlight.
            case 6:
                if (GameLib.keySoftLeft || GameLib.keyFire) {
                    GameLib.keySoftLeft = false;
                    GameLib.keyFire = false;
                    // Owned items cannot be bought again. An item the score cannot pay for may be
                    // bought by text when SMS is on.
                    if (!weaponOwned[selectedWeapon]) {
                        if (scoreCosts[selectedWeapon] <= score) {
                            equipItem(selectedWeapon);
                            score -= scoreCosts[selectedWeapon];
                        } else if (smsEnabled) {
                            // The prompt is entered by setting the state fields directly instead
                            // of calling changeState. That keeps the shop's sprite set 1 and
                            // background loaded for paintShop, which state 8 draws behind stages 7
                            // to 9.
                            smsStage = 7;
                            menuScroll = 0;
                            menuLines = null;
                            GameLib.clearKeys();
                            statusKey = "SMS_TEXT";
                            lastState = currentState;
                            currentState = 8;
                        }
                    }
                }
                // Start the next level. The early return skips the keys below and this frame's
                // counter step.
                if (GameLib.keySoftRight || GameLib.keyBomb) {
                    GameLib.keyBomb = false;
                    GameLib.keySoftRight = false;
                    changeState(2);
                    showProgress = true;
                    restartLevel();
                    return;
                }
                // Move right to the next unowned item, wrapping from 8 to 0, and restart the name
                // scroll.
                if (GameLib.keyRight) {
                    selectedWeapon++;
                    if (selectedWeapon >= weaponOwned.length) {
                        selectedWeapon = 0;
                    }
                    while (weaponOwned[selectedWeapon]) {
                        selectedWeapon++;
                        if (selectedWeapon == 9) {
                            selectedWeapon = 0;
                        }
                    }
                    scrollStateArr[0] = 0;
                    GameLib.keyRight = false;
                }
                // The same to the left, wrapping from 0 to 8.
                if (GameLib.keyLeft) {
                    selectedWeapon--;
                    if (selectedWeapon < 0) {
                        selectedWeapon = 8;
                    }
                    while (weaponOwned[selectedWeapon]) {
                        selectedWeapon--;
                        if (selectedWeapon < 0) {
                            selectedWeapon = 8;
                        }
                    }
                    scrollStateArr[0] = 0;
                    GameLib.keyLeft = false;
                }
                break;
            case 7:
                // Victory: after half a second any key ends the game with its score.
                if (System.currentTimeMillis() - stateStartTime > 500L && GameLib.anyKey) {
                    GameLib.anyKey = false;
                    finalScore = score;
                    boolean isHigh = HighScores.isHighScore(finalScore);
                    // A score that misses the table goes straight to the high-score screen, unless
                    // downloads are on and the score is above 0.
                    if (!isHigh && (!downloadAllowed || finalScore <= 0)) {
                        newHighScore = true;
                        changeState(1);
                        changeMenu(2);
                        MenuScreen.state = 7;
                        break;
                    }
                    newHighScore = !isHigh;
                    changeState(9);
                }
                break;
            case 9:
                // Name entry: NameEntry handles the letters, the right soft key accepts, and the
                // left soft key deletes.
                if (nameEntry != null) {
                    nameEntry.handleInput();
                }
                if (GameLib.keySoftRight) {
                    GameLib.keySoftRight = false;
                    String entered = null;
                    if (nameEntry != null) {
                        entered = nameEntry.getText();
                    }
                    if (entered != null) {
                        // An empty name is not accepted, and the screen stays.
                        if (entered.length() < 1) {
                            break;
                        }
                        playerName = entered;
                    }
                    MenuScreen.saveProgress(0);
                    // Reached from the menu, only the name changes. After a game, the score is
                    // added with level number lastLevelNumber + 1 and saved, and the high-score
                    // screen opens, online when downloads are allowed.
                    if (lastState == 1) {
                        changeState(1);
                        changeMenu(0);
                    } else {
                        HighScores.addScore(finalScore, lastLevelNumber + 1);
                        HighScores.save();
                        changeState(1);
                        changeMenu(2);
                        if (downloadAllowed) {
                            MenuScreen.online = true;
                            MenuScreen.state = 3;
                        } else {
                            MenuScreen.state = 7;
                        }
                    }
                    dirtyUI = true;
                    break;
                }
                if (GameLib.keySoftLeft) {
                    GameLib.keySoftLeft = false;
                    if (nameEntry != null) {
                        nameEntry.backspace();
                    }
                    dirtyUI = true;
                }
                break;
            default:
                break;
        }
        // Count down the stored counters and note the time once one runs out.
        for (int i2 = 0; i2 < GameLib.counterKeys.length; i2++) {
            // Each stored counter is read with rndMax as its default and lowered by 45 per tick
            // while it is a non-negative int; the mask test rejects negative values. From 187335
            // it becomes 187290, and once it reaches 0 or below, alarmTime is set.
            long value = GameLib.getIntProperty(GameLib.counterKeys[i2], rndMax);
            if ((value & ~0x7fffffffL) == 0L) {
                long newVal = value - 45L;
                if (newVal <= 0L) {
                    alarmTime = System.currentTimeMillis();
                }
                GameLib.setString(GameLib.counterKeys[i2], String.valueOf(newVal));
            }
        }
    }

    /**
     * One play tick. It applies cheat codes, turns keys and touches into movement and weapon
     * launches, scrolls the view and clouds, moves and clamps the player, and tests the tiles it
     * touches. It then updates the fuel and health bars and both pools, moves level actors from
     * the queue into the active list and compacts it, and checks for the level's end. Several
     * steps end the tick early after a state or mode change.
     */
    private static void updateGameplay() {
        if (GameLib.cheatEntered) {
            // Code 0 finishes the level. Any other code n jumps: currentLevel becomes n - 2 and
            // state 3 adds 1, so code 5 continues with level index 4 after the shop.
            switch (GameLib.cheatCode) {
                case 0:
                    levelComplete = true;
                    GameLib.cheatEntered = false;
                    break;
                default:
                    currentLevel = GameLib.cheatCode - 2;
                    changeState(3);
                    GameLib.cheatEntered = false;
                    return;
            }
        }
        int speed = scrollSpeed;
        int sx = 0;
        int sy = 0;
        // Past phase 1 the view scrolls at half boost speed.
        if (levelPhase > 1) {
            speed = SCROLL_BOOST >> 1;
        }
        switch (playMode) {
            case 0:
                // Touches become key states before the keys are read.
                updateMovement();
                if (GameLib.keyRight && levelPhase == 0) {
                    sx = SCROLL_BOOST;
                    // Pushing right beyond a third of the screen raises the view's scroll to boost
                    // speed.
                    if (playerPos.x > scrollX + ((GameCanvas.screenWidth / 3) << 16)) {
                        speed = SCROLL_BOOST;
                    }
                    // Frames change only when the direction changes. Weapon type 1 also has a
                    // second cannon overlay.
                    if (playerDirection != 5) {
                        playerDirection = 5;
                        playerFrame = spriteSets[0][62];
                        if (weaponType == 0) {
                            playerOverlay = spriteSets[0][69];
                        } else if (weaponType == 1) {
                            playerOverlay = spriteSets[0][72];
                            playerOverlay2 = spriteSets[0][66];
                        } else {
                            playerOverlay = spriteSets[0][66];
                        }
                    }
                } else if (GameLib.keyLeft && levelPhase == 0) {
                    sx = -SCROLL_BOOST;
                    if (playerDirection != 6) {
                        playerDirection = 6;
                        playerFrame = spriteSets[0][63];
                        if (weaponType == 0) {
                            playerOverlay = spriteSets[0][70];
                        } else if (weaponType == 1) {
                            playerOverlay = spriteSets[0][73];
                            playerOverlay2 = spriteSets[0][67];
                        } else {
                            playerOverlay = spriteSets[0][67];
                        }
                    }
                } else if (playerDirection != 8 || playerOverlay == null || playerOverlay2 == null) {
                    // Level flight. The null checks also make this run right after setPlayMode(0)
                    // has cleared the overlays.
                    playerDirection = 8;
                    playerFrame = spriteSets[0][61];
                    if (weaponType == 0) {
                        playerOverlay = spriteSets[0][68];
                    } else if (weaponType == 1) {
                        playerOverlay = spriteSets[0][71];
                        playerOverlay2 = spriteSets[0][65];
                    } else {
                        playerOverlay = spriteSets[0][65];
                    }
                }
                if (GameLib.keyUp && levelPhase == 0) {
                    sy = -SCROLL_BOOST;
                    // Climbing moves the camera up the level by 3 pixels (SCROLL_BOOST >> 16) per
                    // tick while the player's top is within two body heights of the screen top and
                    // groundOffset is negative.
                    int cameraThreshold = spriteSets[0][61].height << 1;
                    if ((playerPos.y >> 16) + playerFrame.offsetY + cameraY <= cameraThreshold && groundOffset < 0) {
                        cameraY += SCROLL_BOOST >> 16;
                    }
                }
                // Phase 1 forces a descent regardless of keys. Going down brings the camera back
                // while it is still above groundOffset.
                if (GameLib.keyDown && levelPhase == 0 || levelPhase == 1) {
                    sy = SCROLL_BOOST;
                    if (cameraY > groundOffset) {
                        cameraY -= SCROLL_BOOST >> 16;
                    }
                }
                if ((GameLib.keyFire || autoFire) && levelPhase == 0) {
                    firing = true;
                }
                // A volley spawns its shots while burstShots is non-zero; once it reaches 0, the
                // cooldown is set instead.
                if (firing && fireCooldown == 0) {
                    if (burstShots != 0) {
                        // spawnSprite returns null when the pool has no free actor. The resulting
                        // NullPointerException is caught, so the shot is skipped and burstShots is
                        // kept for the next tick.
                        try {
                            cannonFrame = 0;
                            Actor a = spawnSprite(true, 25);
                            a.pos.x = playerPos.x + (playerOverlay.anchorX << 16);
                            a.pos.y = playerPos.y + (playerOverlay.anchorY << 16);
                            // 11796480 is 180.0. computeTargetX leaves vel.y as given when level,
                            // gives x - 108.0 + angle when moving right (72.0 here), and gives its
                            // negative when moving left.
                            a.vel.x = 11796480;
                            a.vel.y = computeTargetX(a.vel.x, a.vel.y, 0);
                            burstShots--;
                            int targetAngle = 0;
                            if (weaponType == 0) {
                                // Weapon 0 fires two parallel shots: this one raised by half its
                                // height, and a second one below the cannon that is pulled back by
                                // a shot's width when moving sideways.
                                a.pos.y = playerPos.y + (playerOverlay.anchorY << 16) - (a.frame.height << 15);
                                a = spawnSprite(true, 25);
                                a.pos.x = playerPos.x + (playerOverlay.anchorX << 16);
                                a.pos.y = playerPos.y + (playerOverlay.anchorY << 16) + (a.frame.height << 16);
                                if (playerDirection == 5) {
                                    a.pos.x -= a.frame.width << 16;
                                    a.pos.y -= a.frame.height << 14;
                                } else if (playerDirection == 6) {
                                    a.pos.x += a.frame.width << 16;
                                    a.pos.y -= a.frame.height << 14;
                                }
                                a.vel.x = 11796480;
                                a.vel.y = 0;
                            } else if (weaponType == 1) {
                                // Weapon 1: the first shot leaves from the second overlay, and the
                                // second from the main cannon with equal x and y speeds scaled by
                                // SQRT_ONE.
                                a.pos.x = playerPos.x + (playerOverlay2.anchorX << 16);
                                a.pos.y = playerPos.y + (playerOverlay2.anchorY << 16);
                                a = spawnSprite(true, 25);
                                a.pos.x = playerPos.x + (playerOverlay.anchorX << 16);
                                a.pos.y = playerPos.y + (playerOverlay.anchorY << 16);
                                a.vel.x = FixedMath.multiply(11796480, FixedMath.SQRT_ONE);
                                a.vel.y = a.vel.x;
                                targetAngle = FixedMath.multiply(a.vel.x, FixedMath.SQRT_ONE);
                                if (playerDirection == 6) {
                                    targetAngle = -a.vel.x + 7077888;
                                }
                            }
                            a.vel.y = computeTargetX(a.vel.x, a.vel.y, targetAngle);
                            sound.play(SND_GUN, 1);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Volley done: wait 16 ticks (12 for weapon 1), or 25 (16) while moving
                        // right, before the next volley.
                        fireCooldown = 16;
                        if (weaponType == 1) {
                            fireCooldown = 12;
                        }
                        burstShots = 1;
                        if (playerDirection == 5) {
                            fireCooldown = 25;
                            if (weaponType == 1) {
                                fireCooldown = 16;
                            }
                        }
                        firing = false;
                    }
                }
                // Bomb: dropped from the bottom center of the body, with a 50-tick cooldown; one
                // bomb is used and the bomb icon flashes.
                if (GameLib.keyBomb && levelPhase == 0) {
                    GameLib.keyBomb = false;
                    if (bombCooldown == 0 && bombCount > 0) {
                        Actor bomb = spawnSprite(true, 26);
                        bomb.pos.x = playerPos.x + ((playerFrame.offsetX + (playerFrame.width >> 1)) << 16);
                        bomb.pos.y = playerPos.y + ((playerFrame.offsetY + playerFrame.height) << 16);
                        // 1966080 is 30.0.
                        bomb.vel.x = 1966080;
                        bomb.vel.y = 0;
                        bombCooldown = 50;
                        bombCount--;
                        sound.play(SND_BOMB, 1);
                        hudDirty = true;
                        hitFlashes[0] = 3;
                    }
                }
                // Missile from the body's anchor at speed 120.0 (7864320); with missile item 5 it
                // is kind 29 with no vertical speed. If the rocket sound cannot play (-1), the gun
                // sound plays instead.
                if (GameLib.keyMissile && levelPhase == 0) {
                    GameLib.keyMissile = false;
                    if (missileCooldown == 0 && missileCount > 0) {
                        Actor missile = spawnSprite(true, 25);
                        missile.pos.x = playerPos.x + (playerFrame.anchorX << 16);
                        missile.pos.y = playerPos.y + (playerFrame.anchorY << 16);
                        missile.dir = 4;
                        if (missileReady) {
                            missile.vel.y = 0;
                            missile.setKind(29);
                        } else {
                            missile.setKind(28);
                        }
                        missile.vel.x = 7864320;
                        GameLib.keySoftLeft = false;
                        missileCooldown = 30;
                        missileCount--;
                        hudDirty = true;
                        sound.stop();
                        if (sound.play(SND_ROCKET, 1) == -1) {
                            sound.play(SND_GUN, 1);
                        }
                        hitFlashes[1] = 3;
                    }
                }
                // The left soft key fires the super bomb once. Owning item 8 is its only
                // ammunition, so the item is cleared after use, and the key is cleared even when
                // nothing fires.
                if (GameLib.keySoftLeft && levelPhase == 0) {
                    if (weaponOwned[8]) {
                        Actor superBomb = spawnSprite(true, 27);
                        superBomb.pos.x = playerPos.x
                                + ((playerFrame.offsetX + (playerFrame.width >> 1)) << 16);
                        superBomb.pos.y = playerPos.y + ((playerFrame.offsetY + playerFrame.height) << 16);
                        superBomb.vel.x = 1966080;
                        superBomb.vel.y = 0;
                        sound.stop();
                        if (sound.play(SND_SUPERBOMB, 1) == -1) {
                            sound.play(SND_BOMB, 1);
                        }
                        weaponOwned[8] = false;
                        hudDirty = true;
                        hitFlashes[2] = 3;
                    }
                    GameLib.keySoftLeft = false;
                }
                break;
            // Out of fuel: the helicopter sinks at boost speed with no control.
            case 2:
                sy = SCROLL_BOOST;
                break;
            default:
                break;
        }
        // Scroll, stopping one fixed-point unit short of the last full screen. With 100 columns
        // (2400 pixels) and a 176-pixel screen, scrollX stops at (2224 << 16) - 1.
        scrollX += speed;
        if ((scrollX >> 16) + GameCanvas.screenWidth >= levelPixelWidth) {
            scrollX = ((levelPixelWidth - GameCanvas.screenWidth) << 16) - 1;
        } else if (scrollSpeed > 0) {
            // The background and clouds move only while the view is still scrolling.
            bgScrollX += CLOUD_SPEED;
            if (backgroundImage != null && (bgScrollX >> 16) > backgroundImage.getWidth()) {
                bgScrollX = 0;
            }
            // Clouds drift left at 0.25, 0.5 and 1 pixel per tick. A cloud more than a screen
            // width off the left edge waits cloudTimers ticks, then reappears right of the screen
            // at a new random height.
            int ci = 3;
            while (--ci >= 0) {
                if ((cloudX[ci] >> 16) < -GameCanvas.screenWidth) {
                    cloudTimers[ci]--;
                    if (cloudTimers[ci] <= 0) {
                        cloudX[ci] = (GameCanvas.screenWidth + randomInt(GameCanvas.screenWidth >> 1)) << 16;
                        cloudTimers[ci] = randomInt(120);
                        cloudY[ci] = randomInt(GameCanvas.screenHeight / 3);
                    }
                    continue;
                }
                switch (ci) {
                    case 0:
                        cloudX[ci] -= 16384;
                        continue;
                    case 1:
                        cloudX[ci] -= 32768;
                        continue;
                    case 2:
                        cloudX[ci] -= 65536;
                        continue;
                    default:
                        continue;
                }
            }
        }
        switch (playMode) {
            case 0:
            case 2: {
                if (playMode == 0) {
                    // Only flying mode uses fuel and counts down the cooldowns.
                    timeLeft--;
                    // Running out of fuel in phase 0 switches to the sinking mode and ends this
                    // tick.
                    if (!levelComplete && timeLeft < 0 && levelPhase == 0) {
                        setPlayMode(2);
                        return;
                    }
                    if (fireCooldown != 0) {
                        fireCooldown--;
                    }
                    if (bombCooldown != 0) {
                        bombCooldown--;
                    }
                    if (missileCooldown != 0) {
                        missileCooldown--;
                    }
                }
                playerPos.x += sx;
                playerPos.y += sy;
                // Keep the body on screen vertically: its top at 0 or lower, and its bottom above
                // screenHeight - groundOffset.
                if ((playerPos.y >> 16) + playerFrame.offsetY < 0) {
                    playerPos.y = -(playerFrame.offsetY << 16);
                }
                if ((playerPos.y >> 16) + playerFrame.offsetY + playerFrame.height
                        > GameCanvas.screenHeight - groundOffset) {
                    playerPos.y = (GameCanvas.screenHeight - groundOffset - playerFrame.offsetY - playerFrame.height) << 16;
                }
                // Keep the player at least an eighth of the screen, or a button column plus 10
                // pixels, right of the view's left edge, so the scrolling view pushes it along.
                int minPlayerX = (GameCanvas.screenWidth >> 3) << 16;
                if (hasHud && osbImages != null) {
                    try {
                        int hudMinX = (osbImages[7].getWidth() + 10) << 16;
                        if (minPlayerX < hudMinX) {
                            minPlayerX = hudMinX;
                        }
                    } catch (Exception e) {
                    }
                }
                if (playerPos.x - scrollX < minPlayerX && levelPhase == 0) {
                    playerPos.x = scrollX + minPlayerX;
                }
                // Pixel box of the body in level space.
                int px = playerPos.x + (playerFrame.offsetX << 16);
                int py = playerPos.y + (playerFrame.offsetY << 16);
                // INV_TILE_SIZE is 1/24 in fixed-point, so these give the tile column and row
                // under each edge of the player.
                int tx = FixedMath.multiply(px, INV_TILE_SIZE) >> 16;
                int ty = FixedMath.multiply(py, INV_TILE_SIZE) >> 16;
                // The right and bottom edges step back one pixel so a box exactly one tile wide
                // covers one column: x 48 with width 24 gives columns 48 / 24 = 2 and 71 / 24 = 2.
                int txr = FixedMath.multiply(px + (playerFrame.width << 16) - 65536, INV_TILE_SIZE) >> 16;
                int tyb = FixedMath.multiply(py + (playerFrame.height << 16) - 65536, INV_TILE_SIZE) >> 16;
                rows: for (int r = ty; r <= tyb; r++) {
                    for (int c = tx; c <= txr; c++) {
                        int idx = r * levelWidth + c;
                        // Each damaging cell under the box costs one hit point per tick, so
                        // touching two cells costs two. In phase 1 the first touch ends the
                        // descent, and cells past the end of the map are skipped.
                        if (idx < tileData.length && (tileData[idx] & 0x4000) != 0) {
                            // shownAmmo keeps the value from before the hit so the health bar
                            // blinks.
                            shownAmmo = ammo;
                            if (levelPhase == 0) {
                                ammo--;
                            } else if (levelPhase == 1) {
                                levelPhase = 2;
                            }
                            if (ammo <= 0) {
                                // Zero hit points starts the crash, once.
                                setPlayMode(1);
                                break rows;
                            }
                        }
                    }
                }
                break;
            }
            case 1:
                // Crashing: wait until the crash animation's drawn frame index comes back as 0.
                if (weaponFrame == 0) {
                    setPlayMode(4);
                }
                break;
            // Lost: go to the game-over prompts.
            case 4:
                changeState(5);
                return;
            default:
                break;
        }
        // Fuel bar: one pixel is removed each time ammoBarTarget more ticks have been used. Fuel
        // above the last step rebuilds the bar at full width.
        if (ammoBarStep - timeLeft > ammoBarTarget) {
            ammoBarWidth--;
            hudDirty = true;
            ammoBarStep -= ammoBarTarget;
        } else if (ammoBarStep < timeLeft) {
            int fullWidth = spriteSets[0][127].width;
            ammoBarTarget = timeLeft / fullWidth;
            ammoBarStep = timeLeft;
            ammoBarWidth = fullWidth;
            hudDirty = true;
        }
        // Health bar width follows hit points: 7 points at 7 pixels each give 49.
        if (ammoLast != ammo) {
            ammoLast = ammo;
            ammoBarFill = ammoLast * ammoBarMax;
            hudDirty = true;
        }
        for (int i = enemyPool.length - 1; i >= 0; i--) {
            if (enemyPool[i].phase != 2) {
                enemyPool[i].updateAi(true);
                // The blast that ends a level changes the state, which unloads set 0.
                if (currentState != 2) {
                    return;
                }
            }
        }
        for (int i = bulletPool.length - 1; i >= 0; i--) {
            if (bulletPool[i].phase != 2) {
                bulletPool[i].updateAi(false);
            }
        }
        // Spawn level actors whose x lies less than 1.5 screen widths past the view's left edge;
        // on a 176-pixel screen that is 264 pixels.
        int next = spawnIndex;
        int length = spawnQueue.length;
        int count = activeCount;
        int spawnLimit = (GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1)) << 16;
        for (; next < length; next++) {
            if (spawnQueue[next] != null) {
                if (spawnQueue[next].pos.x >= scrollX + spawnLimit) {
                    break;
                }
                activeSprites[count] = spawnQueue[next];
                spawnQueue[next] = null;
                count++;
                spawnIndex = next;
            }
        }
        activeCount = count;
        int updateTarget = 0;
        // Step every active actor. Those now in phase 2 are dropped, the rest are copied in order
        // to spareSprites, and the two arrays swap so activeSprites holds only survivors.
        for (int j = 0; j < activeCount; j++) {
            activeSprites[j].step();
            switch (activeSprites[j].phase) {
                case 2:
                    activeSprites[j] = null;
                    break;
                default:
                    spareSprites[updateTarget] = activeSprites[j];
                    updateTarget++;
                    break;
            }
        }
        activeCount = updateTarget;
        Actor[] temp = activeSprites;
        activeSprites = spareSprites;
        spareSprites = temp;
        // Tile animation clock for paintGame.
        tickCounter++;
        if (tickCounter > 100) {
            tickCounter = 0;
        }
        // Level end, within 2 pixels of the last screen while flying. With screenShake at 0 the
        // level is cleared, unless the last active actor is kind 16 or the phase is past 0. In
        // that case, live actors other than kind 16 are hit each tick until the phase 3 exit
        // condition holds. A non-zero screenShake fails the level.
        if ((scrollX >> 16) + GameCanvas.screenWidth >= levelPixelWidth - 2 && playMode == 0) {
            if (screenShake == 0) {
                Actor lastSprite = activeCount > 0 ? activeSprites[activeCount - 1] : null;
                if (levelPhase != 0 || lastSprite != null && lastSprite.kind == 16) {
                    // In phase 3 the game is won once the last actor has left the top or the right
                    // edge, or none is left.
                    if (levelPhase == 3) {
                        if (lastSprite == null || (lastSprite.pos.y >> 16) + lastSprite.frame.offsetY < 0
                                || (lastSprite.pos.x >> 16) >= levelPixelWidth) {
                            changeState(7);
                            return;
                        }
                    } else {
                        for (int i = 0; i < activeSprites.length; i++) {
                            if (activeSprites[i] != null && activeSprites[i].kind != 16
                                    && activeSprites[i].phase == 0) {
                                activeSprites[i].onHit(null);
                            }
                        }
                    }
                    return;
                }
                changeState(3);
            } else {
                changeState(4);
            }
        }
    }

    /**
     * Starts a game from level 0 with score 0 and no items when the main menu screen is current.
     * changeState(2) loads the play assets first.
     */
    private static void startNewGame() {
        weaponType = -1;
        changeState(2);
        if (currentScreen == 0) {
            currentLevel = 0;
            score = 0;
            weaponType = -1;
            for (int i = 0; i < 9; i++) {
                weaponOwned[i] = false;
            }
            showProgress = true;
            restartLevel();
        }
    }

    /**
     * Marks shop item itemIdx as owned. The two cannons (0, 1) replace each other and set
     * weaponType, the two missile types (4, 5) replace each other, armor 7 also grants armor 6,
     * and any other item is simply added. It also starts the shop's fitting animation.
     */
    private static void equipItem(int itemIdx) {
        radarAnimating = true;
        switch (itemIdx) {
            case 0:
                weaponOwned[0] = true;
                weaponOwned[1] = false;
                weaponType = 0;
                return;
            case 1:
                weaponOwned[0] = false;
                weaponOwned[1] = true;
                weaponType = 1;
                return;
            case 4:
                weaponOwned[4] = true;
                weaponOwned[5] = false;
                return;
            case 5:
                weaponOwned[4] = false;
                weaponOwned[5] = true;
                return;
            case 6:
                weaponOwned[6] = true;
                return;
            case 7:
                weaponOwned[6] = true;
                weaponOwned[7] = true;
                return;
            default:
                weaponOwned[itemIdx] = true;
                return;
        }
    }

    /**
     * Menu tick: restarts the intro music when asked, lets MenuScreen handle keys and acts on a
     * selection on the main and options screens. The Back or Exit entry (lastItemSelected) then
     * leaves the screen.
     */
    private static void updateMenu() {
        if (!GameLib.midlet.paused && soundRestart) {
            sound.stop();
            sound.play(0, -1);
            soundRestart = false;
        }
        MenuScreen.update();
        if (MenuScreen.selectionMade) {
            switch (currentScreen) {
                case 0:
                    // With no Resume entry, menuIndexOffset 1 makes index 0 mean New Game. The
                    // cases are 0 Resume, 1 New Game, 2 Options, 3 High scores, 4 Help, 5 WAP (or
                    // About without WAP), and 6 About with WAP.
                    switch (MenuScreen.selectedIndex + menuIndexOffset) {
                        case 0:
                            // Resume: return to the shop if that was the state left, otherwise to
                            // play. When no game was paused, the level is restarted at
                            // currentLevel.
                            if (lastState == 6) {
                                showProgress = true;
                                changeState(6);
                            } else {
                                showProgress = true;
                                changeState(2);
                            }
                            if (!resumeAvailable) {
                                showProgress = true;
                                restartLevel();
                            }
                            resumeAvailable = false;
                            break;
                        case 1:
                            // A paused game asks for confirmation first (smsStage 1).
                            if (resumeAvailable) {
                                smsStage = 1;
                                menuLines = null;
                                statusKey = "AGAME";
                                changeState(8);
                                break;
                            }
                            startNewGame();
                            break;
                        case 2:
                            changeMenu(1);
                            break;
                        case 3:
                            changeMenu(2);
                            break;
                        case 4:
                            changeMenu(3);
                            break;
                        case 5:
                            // The WAP entry opens WAP_URL and stops the game if the platform
                            // accepts it; without WAP, this index is About.
                            if (wapEnabled) {
                                try {
                                    sound.stop();
                                    soundRestart = true;
                                    Thread.sleep(100L);
                                } catch (Throwable th) {
                                }
                                if (GameCanvas.openUrl(GameLib.getString("WAP_URL"))) {
                                    GameLib.running = false;
                                    return;
                                }
                                try {
                                    Thread.sleep(100L);
                                } catch (Exception e) {
                                }
                                break;
                            }
                            changeMenu(4);
                            break;
                        case 6:
                            if (wapEnabled) {
                                changeMenu(4);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 1: {
                    int option = MenuScreen.selectedIndex;
                    // Options menu: the index skips the missing vibration entry.
                    if (option > 0 && !vibrationOn) {
                        option++;
                    }
                    // Cases: 0 sound, 1 vibration, 2 auto-fire, 3 controls. Without setCtrl, index
                    // 3 is Back and does nothing here.
                    switch (option) {
                        case 0:
                            SoundPlayer.ready = !SoundPlayer.ready;
                            if (SoundPlayer.ready) {
                                MenuScreen.menuItems[0] = GameLib.getString("SON");
                                soundRestart = true;
                            } else {
                                MenuScreen.menuItems[0] = GameLib.getString("SOFF");
                                sound.stop();
                            }
                            MenuScreen.refreshItems();
                            break;
                        case 1:
                            SoundPlayer.vibrateEnabled = !SoundPlayer.vibrateEnabled;
                            if (SoundPlayer.vibrateEnabled) {
                                MenuScreen.menuItems[1] = GameLib.getString("VON");
                            } else {
                                MenuScreen.menuItems[1] = GameLib.getString("VOFF");
                            }
                            MenuScreen.refreshItems();
                            break;
                        case 2: {
                            autoFire = !autoFire;
                            // The auto-fire label is at index 1, or 2 when the vibration entry is
                            // shown.
                            int item = 1;
                            if (vibrationOn) {
                                item++;
                            }
                            if (autoFire) {
                                MenuScreen.menuItems[item] = GameLib.getString("AFON");
                            } else {
                                MenuScreen.menuItems[item] = GameLib.getString("AFOFF");
                            }
                            MenuScreen.refreshItems();
                            break;
                        }
                        case 3:
                            if (setCtrl) {
                                changeMenu(5);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    break;
            }
            // Back or Exit: from the main menu, ask for exit confirmation; from controls, return
            // to options; from options, return to main. High scores and help free their skin
            // sprites and help lines, and the remaining screens return to previousScreen.
            if (MenuScreen.lastItemSelected) {
                MenuScreen.lastItemSelected = false;
                GameLib.clearKeys();
                switch (currentScreen) {
                    case 0:
                        smsStage = 3;
                        menuLines = null;
                        statusKey = "EXITGQ";
                        changeState(8);
                        return;
                    case 1:
                        changeMenu(0);
                        return;
                    case 2:
                        MenuScreen.skinSprites = null;
                        GameLib.collectGarbage();
                        break;
                    case 3:
                        MenuScreen.helpLines = null;
                        MenuScreen.skinSprites = null;
                        GameLib.collectGarbage();
                        break;
                    case 5:
                        changeMenu(1);
                        MenuScreen.refreshItems();
                        return;
                    default:
                        break;
                }
                changeMenu(previousScreen);
            }
        }
    }

    /**
     * Stores a 0..100 percentage for the red progress line and repaints at once while the line is
     * shown.
     */
    private static void setProgress(int value) {
        if (!showProgress) {
            progressPixels = 0;
        }
        progressPixels = value;
        if (showProgress) {
            GameLib.canvas.repaintNow();
        }
    }

    /**
     * Scales a percentage to the loading bar's 0..progressMax steps and repaints: 35 percent of 10
     * steps gives 3.
     */
    private static void setLoadProgress(int percent) {
        progressValue = (percent * progressMax) / 100;
        GameLib.canvas.repaintNow();
    }

    /**
     * Draws the current state. A wrong orientation shows only /noflip.png, and a resize in
     * progress only black. After the state's drawing it applies the alarmTime reaction and the red
     * progress line. Several states set touch regions as they draw, so taps match what is on
     * screen.
     */
    public static final void paint(Graphics g) {
        if (flipScreen) {
            if (flipImage == null) {
                try {
                    flipImage = Image.createImage("/noflip.png");
                    Thread.sleep(50L);
                } catch (Throwable th) {
                }
            }
            int sw = GameLib.canvas.getWidth();
            int sh = GameLib.canvas.getHeight();
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            try {
                // Anchor 3 is HCENTER | VCENTER in MIDP Graphics. The anchors used below are 17
                // HCENTER | TOP, 20 LEFT | TOP, 24 RIGHT | TOP, 33 HCENTER | BOTTOM, 36 LEFT |
                // BOTTOM and 40 RIGHT | BOTTOM.
                g.drawImage(flipImage, sw >> 1, sh >> 1, 3);
            } catch (Throwable t) {
            }
            return;
        }
        if (transition) {
            int sw = GameLib.canvas.getWidth();
            int sh = GameLib.canvas.getHeight();
            g.setClip(0, 0, sw, sh);
            g.setColor(0);
            g.fillRect(0, 0, sw, sh);
            return;
        }
        switch (currentState) {
            case 0:
                drawBackground(g, 7584484, MenuScreen.background);
                if (provImage != null) {
                    g.drawImage(provImage, GameCanvas.screenWidth >> 1, 0, 17);
                }
                if (MenuScreen.footerImage != null) {
                    g.drawImage(MenuScreen.footerImage, GameCanvas.screenWidth, GameCanvas.screenHeight, 40);
                }
                barWidth = GameCanvas.screenWidth - 20;
                barBaseY = GameCanvas.screenHeight - barHeight - 20;
                barX = (GameCanvas.screenWidth - barWidth) >> 1;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                // progressValue is -1 until loadResources first sets it, so no bar shows before
                // then.
                if (progressValue != -1) {
                    if (loaderFrame != null && loaderBar != null) {
                        int footerH = 0;
                        if (MenuScreen.footerImage != null) {
                            footerH = MenuScreen.footerImage.getHeight() + 2;
                        }
                        // Loader image version: the fill starts four bar-image widths in and tiles
                        // bar images up to the filled width. With a 120-pixel frame, a 4-pixel bar
                        // image and 5 of 10 steps, the fill starts at 16, reaches (120 - 16) * 5 /
                        // 10 = 52, and images are drawn at x 16, 20, ..., 48.
                        int barW = loaderBar.getWidth() << 2;
                        int fillW = ((loaderFrame.getWidth() - barW) * progressValue) / progressMax;
                        int frameY = GameCanvas.screenHeight - loaderFrame.getHeight() - footerH;
                        int frameX = GameCanvas.screenWidth >> 1;
                        g.drawImage(loaderFrame, frameX, frameY, 17);
                        int frameLeft = (GameCanvas.screenWidth >> 1) - (loaderFrame.getWidth() >> 1);
                        int barY = frameY + ((loaderBar.getHeight() >> 1) + 2);
                        if (loaderFrame.getHeight() == 19) {
                            barY--;
                        }
                        for (int x = barW; x < fillW; x += loaderBar.getWidth()) {
                            g.drawImage(loaderBar, frameLeft + x, barY, 17);
                        }
                        break;
                    }
                    // Without the loader images, draw a plain filled bar with a rounded frame.
                    g.setColor(barFillColor);
                    int barPixels = (barWidth * progressValue) / progressMax;
                    g.fillRect(barX, barBaseY, barPixels, barHeight);
                    g.setColor(barFrameColor);
                    g.drawRoundRect(barX - 2, barBaseY - 2, barWidth + 3, barHeight + 3, 3, 3);
                }
                break;
            case 1:
                MenuScreen.paint(g);
                break;
            case 2:
                // A paused game is not drawn.
                if (!resumeAvailable) {
                    paintGame(g);
                }
                break;
            case 3:
            case 4: {
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (currentState == 3) {
                    drawBackground(g, 9407215, endImage);
                } else {
                    drawBackground(g, 2361345, endImage);
                    g.setColor(16777215);
                    // Level failed: the FAILED_TEXT lines, split at '|' and wrapped to the screen
                    // width, are centered from mid-screen, with the press-a-key line at the
                    // bottom.
                    String[] lines = fontSmall.wrap(GameLib.getString("FAILED_TEXT"), '|',
                            GameCanvas.screenWidth - 10);
                    for (int i = 0; i < lines.length; i++) {
                        fontSmall.drawString(g, lines[i], GameCanvas.screenWidth >> 1,
                                (GameCanvas.screenHeight >> 1) + i * fontSmall.getHeight(), 33);
                    }
                    fontSmall.drawString(g, GameLib.getString("PAK"), GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - 3, 33);
                }
                g.setColor(16777215);
                int textY = GameCanvas.screenHeight - 10;
                if (endImage == null && currentState != 3) {
                    textY = GameCanvas.screenHeight >> 1;
                }
                if (endText != null) {
                    if (currentState != 3) {
                        endFont.drawString(g, null, GameCanvas.screenWidth >> 1,
                                GameCanvas.screenHeight - endFont.getHeight() - fontSmall.getHeight() - 10, 33);
                    } else {
                        fontSmall.drawString(g, endText, GameCanvas.screenWidth >> 1, textY, 33);
                    }
                }
                // Any tap on these screens presses key value 2, KEY_NUM5.
                setTouchRegion(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                break;
            }
            case 5:
            case 8: {
                g.setColor(16777215);
                // Wrap the prompt once per text change; menuLines is reset wherever statusKey
                // changes.
                if (menuLines == null) {
                    menuLines = fontSmall.wrap(GameLib.getString(statusKey), '|', GameCanvas.screenWidth - 10);
                }
                int buttonY = GameCanvas.screenHeight - spriteSets[4][15].height;
                // Center the text vertically, or start at the top when it is taller than the
                // screen; one line is left for the buttons.
                int textTop = (GameCanvas.screenHeight - menuLines.length * fontSmall.getHeight()) >> 1;
                if (textTop + menuLines.length * fontSmall.getHeight() > GameCanvas.screenHeight) {
                    textTop = 0;
                }
                menuVisibleLines = (GameCanvas.screenHeight - textTop) / fontSmall.getHeight() - 1;
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (currentState == 8) {
                    // Purchase prompts (stages 7 to 9) are drawn over the shop, in a box at least
                    // three lines tall.
                    if (smsStage != 7 && smsStage != 8 && smsStage != 9) {
                        drawBackground(g, 7584484, MenuScreen.background);
                    } else {
                        paintShop(g);
                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                        g.setColor(0);
                        int lines = menuVisibleLines;
                        if (menuLines.length < lines) {
                            lines = menuLines.length;
                        }
                        int boxY = textTop;
                        if (lines < 3) {
                            boxY -= fontSmall.getHeight();
                            lines = 3;
                        }
                        int boxH = lines * fontSmall.getHeight();
                        g.drawRect(3, boxY, GameCanvas.screenWidth - 6, boxH);
                        g.setColor(112, 103, 84);
                        g.fillRect(4, boxY + 1, GameCanvas.screenWidth - 7, boxH - 1);
                    }
                } else {
                    drawBackground(g, 11179751, endImage);
                }
                for (int line = menuScroll; line < menuLines.length && line - menuScroll < menuVisibleLines; line++) {
                    fontSmall.drawString(g, menuLines[line], GameCanvas.screenWidth >> 1,
                            textTop + (line - menuScroll) * fontSmall.getHeight(), 17);
                }
                // Left button, with a touch region padded by unitSize on each side and key value 0
                // (left soft key). The right button, key value 1, is hidden on the score-sent
                // prompt (stage 5).
                spriteSets[4][15].draw(g, 2, buttonY);
                setTouchRegion(0, 2 - unitSize, buttonY - unitSize, spriteSets[4][15].width + unitSize2,
                        spriteSets[4][15].height + unitSize2, 0);
                if (smsStage != 5) {
                    int bx = GameCanvas.screenWidth - spriteSets[4][15].width;
                    int by = GameCanvas.screenHeight - spriteSets[4][15].height;
                    spriteSets[4][16].draw(g, bx, by);
                    setTouchRegion(1, bx - unitSize, by - unitSize, spriteSets[4][16].width + unitSize2,
                            spriteSets[4][16].height + unitSize2, 1);
                }
                break;
            }
            case 6:
                paintShop(g);
                break;
            case 7:
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (currentState == 7) {
                    drawBackground(g, 9407215, endImage);
                } else {
                    drawBackground(g, 11179751, endImage);
                }
                g.setColor(16777215);
                if (endFont != null) {
                    endFont.drawString(g, endText, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - fontSmall.getHeight() - 3, 33);
                } else {
                    fontSmall.drawString(g, endText, GameCanvas.screenWidth >> 1,
                            GameCanvas.screenHeight - fontSmall.getHeight() - 3, 33);
                }
                fontSmall.drawString(g, GameLib.getString("PAK"), GameCanvas.screenWidth >> 1,
                        GameCanvas.screenHeight - 3, 33);
                setTouchRegion(0, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight, 2);
                break;
            case 9:
                // The background, scan lines, heading and buttons are drawn only when dirtyUI is
                // set; NameEntry paints itself every frame.
                if (dirtyUI) {
                    drawBackground(g, 7584484, MenuScreen.background);
                    g.setColor(7829367);
                    for (int y = 0; y < GameCanvas.screenHeight; y += 3) {
                        g.drawLine(0, y, GameCanvas.screenWidth, y);
                    }
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    fontSmall.drawString(g, creditsText, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 3,
                            33);
                    g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                    spriteSets[4][20].draw(g, 2, GameCanvas.screenHeight - spriteSets[4][20].height);
                    setTouchRegion(0, 2 - unitSize, GameCanvas.screenHeight - spriteSets[4][20].height - unitSize,
                            spriteSets[4][20].width + unitSize2, spriteSets[4][20].height + unitSize2, 0);
                    spriteSets[4][15].draw(g, GameCanvas.screenWidth - spriteSets[4][15].width,
                            GameCanvas.screenHeight - spriteSets[4][15].height);
                    setTouchRegion(1, GameCanvas.screenWidth - spriteSets[4][15].width - unitSize,
                            GameCanvas.screenHeight - spriteSets[4][15].height - unitSize,
                            spriteSets[4][15].width + unitSize2, spriteSets[4][15].height + unitSize2, 1);
                    dirtyUI = false;
                }
                if (nameEntry != null) {
                    nameEntry.paint(g);
                }
                break;
            case 10:
                g.setClip(0, 0, GameLib.canvas.getWidth(),
                        GameLib.canvas.getHeight());
                g.setColor(provColor);
                g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (provImage != null) {
                    g.drawImage(provImage, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                }
                // Splash with the logo set: play its animation, and move to loading once the last
                // frame is reached.
                if (spriteSets != null && spriteSets[6] != null) {
                    Frame logo = spriteSets[6][0];
                    if (logo.frameIndex < logo.frames.length - 1) {
                        logo.draw(g, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1);
                        break;
                    }
                    changeState(0);
                }
                break;
            default:
                break;
        }
        // Once a stored counter has run out, play is paused on every paint, or the about screen is
        // shown.
        if (alarmTime > 0L) {
            if (currentState == 2) {
                resumeAvailable = true;
                GameLib.keySoftRight = true;
            } else {
                changeMenu(4);
                MenuScreen.needsRedraw = true;
            }
        }
        // Red progress line along the bottom, progressPixels percent of the width.
        if (showProgress) {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            g.setColor(16711680);
            g.drawLine(0, GameCanvas.screenHeight - 1, progressPixels * GameCanvas.screenWidth / 100,
                    GameCanvas.screenHeight - 1);
        }
    }

    /**
     * Draws a play frame back to front: sky color and scrolling background, clouds, sky tiles,
     * level tiles, active level actors, bulletPool actors, the player with its cannons, enemyPool
     * actors, tiles drawn over sprites, an optional white flash, and finally the HUD. The play
     * field is clipped above bottomY, and the HUD sets the touch regions and zones that later taps
     * use.
     */
    private static void paintGame(Graphics g) {
        flashWhite = false;
        g.setClip(0, 0, GameCanvas.screenWidth, bottomY);
        int bgx = -(bgScrollX >> 16);
        // Fill with the style's sky color when the image does not reach the top or is missing.
        if (bgY > 0 || backgroundImage == null) {
            g.setColor(bgTable[bgIndex][3]);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Tile the background across the screen from its scroll offset.
        for (; bgx < GameCanvas.screenWidth && backgroundImage != null; bgx += backgroundImage.getWidth()) {
            g.drawImage(backgroundImage, bgx, bgY, 20);
        }
        // Only background style 0 has clouds. Each cloud is drawn while any part of it is on
        // screen.
        if (bgIndex == 0) {
            Frame cloud = spriteSets[0][37];
            int cx = cloudX[0] >> 16;
            if (cx > -cloud.width && cx < GameCanvas.screenWidth) {
                cloud.draw(g, cx, cloudY[0], 0);
            }
            Frame cloud2 = spriteSets[0][38];
            int cx2 = cloudX[1] >> 16;
            if (cx2 > -cloud2.width && cx2 < GameCanvas.screenWidth) {
                cloud2.draw(g, cx2, cloudY[1], 0);
            }
            Frame cloud3 = spriteSets[0][39];
            int cx3 = cloudX[2] >> 16;
            if (cx3 > -cloud3.width && cx3 < GameCanvas.screenWidth) {
                cloud3.draw(g, cx3, cloudY[2], 0);
            }
        }
        // Level-to-screen offset: cameraY plus the radar strip, plus this frame's shake offset.
        int offsetY = cameraY + hudOffset;
        int offsetX = 0;
        if (shakeIndex != -1) {
            offsetX = 0 + SHAKE_OFFSETS[shakeIndex][0];
            offsetY += SHAKE_OFFSETS[shakeIndex][1];
            if (++shakeIndex >= SHAKE_OFFSETS.length) {
                shakeIndex = -1;
            }
        }
        // Only visible columns are drawn. With scrollX at 100 pixels, firstCol is 4 and startX is
        // 96 - 100 - 1 = -5.
        int firstCol = (scrollX >> 16) / 24;
        int lastCol = firstCol + visibleColumns;
        if (lastCol >= levelWidth) {
            lastCol = levelWidth - 1;
        }
        int idx = 0;
        int flameCount = 0;
        int startX = firstCol * 24 - (scrollX >> 16) - 1;
        // Fill the area above the level with the animated sky tile.
        if (spriteSetIndex == 3 && cameraY + hudOffset > 0) {
            // Tile rows needed to fill the gap, rounded up: a 50-pixel gap needs 3.
            int skyHeight = hudOffset + cameraY;
            Frame skyTile = spriteSets[spriteSetIndex][2];
            int rows = skyHeight / 24;
            if (skyHeight % 24 != 0) {
                rows++;
            }
            int tileY = cameraY - skyTile.height;
            for (int row = rows; row > 0; row--) {
                int tileX = startX;
                for (int c = firstCol; c <= lastCol; c++) {
                    skyTile.draw(g, tileX + offsetX, tileY + offsetY - cameraY, tickCounter % skyTile.frames.length);
                    tileX += 24;
                }
                tileY -= 24;
            }
        }
        int y = 0;
        int end = levelHeight;
        for (int r = 0; r < end; r++) {
            int tileX = startX;
            for (int col = firstCol; col <= lastCol; col++) {
                short tile = tileData[idx + col];
                if (tile != 16383) {
                    // Cells with tile index 0 are counted here and drawn after the actors.
                    if ((tile & 0xfff) != 0) {
                        Frame tileFrame = spriteSets[spriteSetIndex][tile & 0xfff];
                        // Animated tiles pick a frame from tickCounter. Single-frame tiles draw
                        // their sprite directly, passing the top bit of the stored index as the
                        // draw's last argument.
                        if (tileFrame.frames.length > 1) {
                            tileFrame.draw(g, tileX + offsetX, y + offsetY, tickCounter % tileFrame.frames.length);
                        } else {
                            short sprite = tileFrame.frames[0][2];
                            frameSets[spriteSetIndex][sprite & 0x7fff].draw(g, tileX + offsetX, y + offsetY,
                                    (sprite & 0x8000) >> 15);
                        }
                    } else {
                        flameCount++;
                    }
                }
                tileX += 24;
            }
            y += 24;
            idx += levelWidth;
        }
        // Level actors are drawn from last to first, so earlier-spawned ones end up on top.
        for (int i = activeCount - 1; i >= 0; i--) {
            activeSprites[i].paint(g, offsetX, offsetY);
        }
        for (int i = bulletPool.length - 1; i >= 0; i--) {
            if (bulletPool[i].phase != 2) {
                bulletPool[i].paint(g, offsetX, offsetY);
            }
        }
        switch (playMode) {
            case 0: {
                int px = ((playerPos.x - scrollX) >> 16) + offsetX;
                int py = (playerPos.y >> 16) + offsetY;
                if (playerOverlay != null) {
                    // A firing cycle plays the cannon animation once. When it comes back to 0,
                    // cannonFrame becomes -1 and later frames draw frame 0. The second cannon uses
                    // the frame index from before this draw.
                    if (cannonFrame >= 0) {
                        int prevFrame = cannonFrame;
                        cannonFrame = playerOverlay.draw(g, ((playerPos.x - scrollX) >> 16) + offsetX,
                                (playerPos.y >> 16) + offsetY, cannonFrame);
                        if (playerOverlay2 != null) {
                            playerOverlay2.draw(g, ((playerPos.x - scrollX) >> 16) + offsetX,
                                    (playerPos.y >> 16) + offsetY, prevFrame);
                        }
                        if (cannonFrame == 0) {
                            cannonFrame = -1;
                        }
                    } else {
                        playerOverlay.draw(g, ((playerPos.x - scrollX) >> 16) + offsetX,
                                (playerPos.y >> 16) + offsetY, 0);
                        if (playerOverlay2 != null) {
                            playerOverlay2.draw(g, ((playerPos.x - scrollX) >> 16) + offsetX,
                                    (playerPos.y >> 16) + offsetY, 0);
                        }
                    }
                }
                weaponFrame = playerFrame.draw(g, px, py, weaponFrame);
                // Without the on-screen buttons, the touch zones follow the player every frame.
                if (!hasHud) {
                    // Touch zones around the player steer in the eight directions; the center fires.
                    Frame fl = spriteSets[0][61];
                    // Zone sizes come from half the body height, th. With a 20-pixel body, th is
                    // 10, so the fire zone is 30 x 20 and the side zones reach a screen width plus
                    // 50 pixels.
                    int th = fl.height >> 1;
                    int tsp = th << 1;
                    int ts = tsp + th;
                    int tw = GameCanvas.screenWidth + 50;
                    int txc = px + (fl.width >> 1) + (fl.height >> 3);
                    int tyc = py + (fl.height >> 1) - (fl.height >> 3);
                    // Each zone is {x, y, w, h, key, second key}; diagonal zones press two keys,
                    // and KEY_NUM5 in the center zone fires.
                    touchZones = new int[][]{{txc - th, tyc, ts, tsp, Canvas.KEY_NUM5, 0},
                            {txc + tsp, tyc, tw, tsp, Canvas.KEY_NUM6, 0},
                            {txc - th - tw, tyc, tw, tsp, Canvas.KEY_NUM4, 0},
                            {txc - th, tyc - tw, ts, tw, Canvas.KEY_NUM2, 0},
                            {txc - th, tyc + tsp, ts, tw, Canvas.KEY_NUM8, 0},
                            {txc + tsp, tyc - tw, tw, tw, Canvas.KEY_NUM6, Canvas.KEY_NUM2},
                            {txc + tsp, tyc + tsp, tw, tw, Canvas.KEY_NUM6, Canvas.KEY_NUM8},
                            {txc - th - tw, tyc - tw, tw, tw, Canvas.KEY_NUM4, Canvas.KEY_NUM2},
                            {txc - th - tw, tyc + tsp, tw, tw, Canvas.KEY_NUM4, Canvas.KEY_NUM8}};
                }
                break;
            }
            case 1:
            case 2:
                weaponFrame = playerFrame.draw(g, ((playerPos.x - scrollX) >> 16) + offsetX,
                        (playerPos.y >> 16) + offsetY, weaponFrame);
                // No taps during a crash or while sinking.
                clearTouchRegion(-1);
                break;
            default:
                break;
        }
        for (int i = enemyPool.length - 1; i >= 0; i--) {
            if (enemyPool[i].phase != 2) {
                enemyPool[i].paint(g, offsetX, offsetY);
            }
        }
        // Second pass for tiles drawn over the sprites.
        if (flameCount > 0) {
            int rowOffset = 0;
            int rowY = 0;
            for (int r = 0; r < end; r++) {
                int tileX = startX;
                for (int col = firstCol; col <= lastCol; col++) {
                    short tile = tileData[rowOffset + col];
                    if (tile != 16383 && (tile & 0xfff) == 0) {
                        Frame tileFrame = spriteSets[spriteSetIndex][tile & 0xfff];
                        tileFrame.draw(g, tileX + offsetX, rowY + offsetY, tickCounter % tileFrame.frames.length);
                        if (--flameCount == 0) {
                            break;
                        }
                    }
                    tileX += 24;
                }
                rowY += 24;
                rowOffset += levelWidth;
            }
        }
        if (flashWhite) {
            g.setColor(16777215);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        }
        // Forced every frame, so each hudDirty-gated part below is drawn every frame.
        hudDirty = true;
        Frame pauseIcon = spriteSets[0][125];
        Frame barSide;
        Frame bar;
        // Without the radar, the score bar is drawn at the top and the bottom bar uses pieces 129
        // and 130 instead of 132 and 133.
        if (!hasRadar) {
            if (scoreBarImage == null) {
                spriteSets[0][131].draw(g, scoreBarX, 0, 0);
            } else {
                g.drawImage(scoreBarImage, scoreBarX, 0, 0);
            }
            barSide = spriteSets[0][130];
            bar = spriteSets[0][129];
        } else {
            barSide = spriteSets[0][133];
            bar = spriteSets[0][132];
        }
        int barOffset = bar.offsetY;
        int superX = 0;
        int superY = 0;
        int bombX = 0;
        int bombY = 0;
        int missileX = 0;
        int missileY = 0;
        int barY = GameCanvas.screenHeight - bar.height + barOffset;
        int left = centerX;
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (hudDirty) {
            // A bar narrower than the screen is centered and its sides are filled; centerX then
            // holds its left x.
            if (bar.width < GameCanvas.screenWidth) {
                fillBarSides(g, barY, bar, barSide);
                left = centerX;
            }
            bar.draw(g, left, barY);
        }
        int pauseX = GameCanvas.screenWidth - pauseIcon.width - 2;
        int pauseY = GameCanvas.screenHeight - pauseIcon.height - 2;
        int scoreX;
        int scoreY;
        int healthBarY;
        if (hasRadar) {
            // Under the fuel bar, where it stays on a 176-pixel-wide screen (x 174 was past it).
            scoreX = left + 95 + scoreBarX;
            scoreY = barY + 24;
            // Radar strip: three icons, each centered in a third of the width. A 176-pixel screen
            // has 58-pixel cells, so icon 1 is centered at 29 + 58 = 87. Tapping a third presses
            // key value 7, 8 or 0 (KEY_POUND, KEY_STAR, left soft key), and each count is drawn
            // right of its icon.
            Frame[] icons = {spriteSets[0][135], spriteSets[0][134], spriteSets[0][136]};
            int[] regionKeys = {7, 8, 0};
            for (int k = 0; k < icons.length; k++) {
                int frame = 0;
                if (hitFlashes[k] > 0) {
                    frame = 1;
                    hitFlashes[k]--;
                }
                int iconW = icons[k].width;
                int iconH = icons[k].height;
                int cellW = GameCanvas.screenWidth / 3;
                int iconX = GameCanvas.screenWidth / 6 + cellW * k - (iconW >> 1);
                icons[k].draw(g, iconX, 0, frame);
                setTouchRegion(k, cellW * k, 0, cellW, iconH, regionKeys[k]);
                if (k == 0) {
                    bombX = iconX + 41;
                    bombY = 13;
                } else if (k == 1) {
                    missileX = iconX + 41;
                    missileY = 13;
                } else if (k == 2) {
                    superX = iconX + 20;
                    superY = 11;
                }
            }
            healthBarY = 35;
        } else {
            superX = left + 83;
            superY = barY + 35;
            bombX = left + 208;
            bombY = barY + 14;
            missileX = left + 208;
            missileY = barY + 37;
            healthBarY = 44;
            if (scoreBarImage == null) {
                scoreX = 7 + scoreBarX;
                scoreY = 5;
            } else {
                scoreX = 12 + scoreBarX;
                scoreY = (scoreBarImage.getHeight() >> 1) - (fontLarge.getHeight() >> 1) - 2;
            }
            // The on-screen buttons are drawn on the play field and become the touch zones.
            if (hasHud) {
                paintTouchButtons(g);
                g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            }
        }
        // Pause tap area: a square the height of the bar in the bottom-right corner, key value 1
        // (right soft key).
        if (!hasHud) {
            int size = bar.height;
            setTouchRegion(3, GameCanvas.screenWidth - size, GameCanvas.screenHeight - size + 2, size, size, 1);
        }
        if (hudDirty) {
            if (!hasHud) {
                pauseIcon.draw(g, pauseX, pauseY);
            }
            if (fontLarge.useSystemFont) {
                bombY -= 2;
                missileY -= 2;
            }
            g.setColor(7901289);
            fontLarge.drawString(g, String.valueOf(bombCount), bombX, bombY + fontOffset, 20);
            fontLarge.drawString(g, String.valueOf(missileCount), missileX, missileY + fontOffset, 20);
            if (weaponOwned[8]) {
                spriteSets[0][126].draw(g, superX, superY);
            }
        }
        if (hudDirty) {
            hudDirty = false;
        }
        if (fontLarge.useSystemFont) {
            scoreY -= 2;
        }
        fontLarge.drawString(g, new StringBuffer().append("").append(score).toString(), scoreX, scoreY, 20);
        int barLeft = centerX;
        Frame timeBar = spriteSets[0][127];
        g.setColor(3557937);
        g.fillRect(barLeft + 95, barY + 18, timeBar.width, timeBar.height);
        boolean lowTime = false;
        // The fuel bar blinks while a quarter or less of it is left, and is then drawn only while
        // blinkCounter is above 10.
        if (ammoBarWidth <= timeBar.width >> 2) {
            lowTime = true;
        }
        if (ammoBarWidth > 0 && ((lowTime && blinkCounter > 10) || !lowTime)) {
            g.setClip(barLeft + 95, barY + 18, ammoBarWidth, timeBar.height);
            timeBar.draw(g, barLeft + 95, barY + 18);
        }
        Frame healthBar = spriteSets[0][128];
        g.setClip(barLeft + 13, barY + healthBarY, healthBar.width, healthBar.height);
        g.setColor(3557937);
        g.fillRect(barLeft + 13, barY + healthBarY, healthBar.width, healthBar.height);
        boolean blink = false;
        // After a hit the health bar blinks, and each blinking frame with more than 3 points left
        // counts toward 20, after which shownAmmo catches up. At 3 points or fewer the count
        // stops, so the bar keeps blinking.
        if (shownAmmo != ammo && blinkCounter > 10) {
            blink = true;
        }
        if (ammoBarFill > 0 && (shownAmmo == ammo || blink)) {
            if (healthBlinkTicks >= 20) {
                shownAmmo = ammo;
                healthBlinkTicks = 0;
            }
            if (blink && ammo > 3) {
                healthBlinkTicks++;
            }
            g.setClip(barLeft + 13, barY + healthBarY, ammoBarFill, healthBar.height);
            healthBar.draw(g, barLeft + 13, barY + healthBarY);
        }
    }

    /**
     * Draws the shop. It shows the background; the helicopter built from layer frames of set 1,
     * showing each owned or highlighted item; a frame when the screen is wider than the picture;
     * the bottom bar with score, price and scrolling item name; and the two buttons. It sets three
     * touch regions: the left button, the right button, and the middle area, which presses
     * KEY_NUM6.
     */
    private static void paintShop(Graphics g) {
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        int cx = GameCanvas.screenWidth >> 1;
        int bgx = 0;
        // The background sits with its bottom at mid-screen, or at its own height when taller,
        // over style 0's sky color.
        int horizon = GameCanvas.screenHeight >> 1;
        if (backgroundImage != null && horizon < backgroundImage.getHeight()) {
            horizon = backgroundImage.getHeight();
        }
        g.setColor(bgTable[0][3]);
        g.fillRect(0, 0, GameCanvas.screenWidth, horizon);
        for (; bgx < GameCanvas.screenWidth && backgroundImage != null; bgx += backgroundImage.getWidth()) {
            g.drawImage(backgroundImage, bgx, horizon, 36);
        }
        Frame bar = spriteSets[1][15];
        Frame barSide = spriteSets[1][16];
        int barY = GameCanvas.screenHeight - bar.height;
        int barShift = -bar.offsetX;
        int nameOffset = 32;
        int priceOffset = 32;
        Frame heli = spriteSets[1][0];
        int heliY = GameCanvas.screenHeight - spriteSets[1][15].height - (heli.height >> 1);
        // Push the picture down when its top layer would start above the screen.
        if (heliY + spriteSets[1][10].offsetY < 0) {
            heliY -= spriteSets[1][10].offsetY;
        }
        boolean narrow = false;
        // A screen wider than the picture is filled with the frame color first.
        if (heli.width < GameCanvas.screenWidth) {
            g.setColor(8943719);
            g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            narrow = true;
        }
        heli.draw(g, cx, heliY, 0);
        // The fitting animation runs once, stopping when radarFrame reaches the last frame.
        if (radarFrame == spriteSets[1][1].frames.length - 1) {
            radarFrame = 0;
            radarAnimating = false;
        }
        if (radarAnimating) {
            radarFrame = spriteSets[1][1].draw(g, cx, heliY, radarFrame);
        }
        hudFrame = spriteSets[1][2].draw(g, cx, heliY, hudFrame);
        if (weaponOwned[2] || selectedWeapon == 2) {
            spriteSets[1][3].draw(g, cx, heliY, 0);
        }
        if (weaponOwned[3] || selectedWeapon == 3) {
            spriteSets[1][4].draw(g, cx, heliY, 0);
        }
        if (weaponOwned[8] || selectedWeapon == 8) {
            spriteSets[1][5].draw(g, cx, heliY, 0);
        }
        spriteSets[1][10].draw(g, cx, heliY, 0);
        if (!weaponOwned[7] && selectedWeapon != 7) {
            if (weaponOwned[6] || selectedWeapon == 6) {
                spriteSets[1][11].draw(g, cx, heliY, 0);
            }
        } else {
            spriteSets[1][12].draw(g, cx, heliY, 0);
        }
        // Cannon layer: the highlighted cannon, otherwise the owned one, otherwise layer 7 alone.
        if (selectedWeapon == 0) {
            spriteSets[1][7].draw(g, cx, heliY, 0);
            spriteSets[1][8].draw(g, cx, heliY, 0);
        } else if (selectedWeapon == 1) {
            spriteSets[1][6].draw(g, cx, heliY, 0);
        } else if (weaponOwned[0]) {
            spriteSets[1][7].draw(g, cx, heliY, 0);
            spriteSets[1][8].draw(g, cx, heliY, 0);
        } else if (weaponOwned[1]) {
            spriteSets[1][6].draw(g, cx, heliY, 0);
        } else {
            spriteSets[1][7].draw(g, cx, heliY, 0);
        }
        // Missile layers: an owned type is hidden while the other type is highlighted, since the
        // two replace each other.
        if ((weaponOwned[4] && selectedWeapon != 5) || selectedWeapon == 4) {
            spriteSets[1][13].draw(g, cx, heliY, 0);
        }
        if ((weaponOwned[5] && selectedWeapon != 4) || selectedWeapon == 5) {
            spriteSets[1][14].draw(g, cx, heliY, 0);
        }
        if (weaponOwned[2] || selectedWeapon == 2) {
            spriteSets[1][9].draw(g, cx, heliY, 0);
        }
        // Frame the helicopter picture when the screen is wider than it.
        if (narrow) {
            // Frame sizes come from the picture width: a 160-pixel picture gives a 10-pixel border
            // and a 20-pixel frame thickness.
            int border = heli.width >> 4;
            int thick = heli.width >> 3;
            int right = cx + heli.offsetX + heli.width - border;
            int bottom = heliY + heli.offsetY + heli.height;
            int leftEdge = GameCanvas.screenWidth - right;
            int top = heliY + heli.offsetY + border;
            g.setColor(8943719);
            g.fillRect(0, 0, leftEdge, GameCanvas.screenHeight);
            g.fillRect(right, 0, GameCanvas.screenWidth - right, GameCanvas.screenHeight);
            g.setColor(5066061);
            g.fillRect(leftEdge - thick, top - thick, right - leftEdge + (thick << 1), thick);
            g.fillRect(leftEdge - thick, top, thick, bottom - top);
            g.fillRect(right, top, thick, bottom - top);
        }
        // Reset so a bar at least as wide as the screen is drawn from x 0.
        centerX = 0;
        if (bar.width < GameCanvas.screenWidth) {
            fillBarSides(g, barY, bar, barSide);
        }
        int left = centerX;
        bar.draw(g, left + barShift, barY);
        int textShift = 0;
        if (spriteSets[1][15].height == 60 && fontSmall.getHeight() == 10) {
            textShift = 3;
        }
        g.setColor(16436607);
        // With the system font, the score moves to the top-left corner and the name and price
        // lines move up.
        if (!fontSmall.useSystemFont) {
            fontSmall.drawString(g, GameLib.getString("SCORE"), left + 204, barY + 14 + textShift, 24);
            fontSmall.drawString(g, new StringBuffer().append("").append(score).toString(), left + 241,
                    barY + 14 + textShift, 20);
        } else {
            fontSmall.drawString(g, new StringBuffer().append("").append(score).toString(), 2, 1, 20);
            nameOffset = 15;
            priceOffset = 15;
        }
        fontSmall.drawString(g, Integer.toString(scoreCosts[selectedWeapon]), left + 241,
                barY + priceOffset + textShift, 20);
        String nameKey = "";
        switch (selectedWeapon) {
            case 0:
                nameKey = "DCANON";
                break;
            case 1:
                nameKey = "DCANON45";
                break;
            case 2:
                nameKey = "EBOMBS";
                break;
            case 3:
                nameKey = "EFUEL";
                break;
            case 4:
                nameKey = "MISS";
                break;
            case 5:
                nameKey = "SGMISS";
                break;
            case 6:
                nameKey = "ARMOR1";
                break;
            case 7:
                nameKey = "ARMOR2";
                break;
            case 8:
                nameKey = "SBOMB";
                break;
            default:
                break;
        }
        // The name starts right of the left button, or 15 pixels into a centered bar, and scrolls
        // within the space up to the price column.
        int nameX = 2 + spriteSets[4][18].width;
        if (left > nameX) {
            nameX = left + 15;
        }
        drawScrollingText(g, GameLib.getString(nameKey), 0, fontSmall, nameX, barY + nameOffset + textShift,
                left + 204 - nameX);
        spriteSets[4][18].draw(g, 2, GameCanvas.screenHeight - spriteSets[4][18].height);
        spriteSets[4][19].draw(g, GameCanvas.screenWidth - spriteSets[4][19].width,
                GameCanvas.screenHeight - spriteSets[4][19].height);
        setTouchRegion(0, 2 - unitSize, GameCanvas.screenHeight - spriteSets[4][18].height - unitSize,
                spriteSets[4][18].width + unitSize2, spriteSets[4][18].height + unitSize2, 0);
        setTouchRegion(1, GameCanvas.screenWidth - spriteSets[4][19].width - unitSize,
                GameCanvas.screenHeight - spriteSets[4][19].height - unitSize, spriteSets[4][19].width + unitSize2,
                spriteSets[4][19].height + unitSize2, 1);
        // Middle tap area between the padded buttons, key value 3 (KEY_NUM6).
        int areaX = 2 - unitSize + (spriteSets[4][18].width + unitSize2);
        setTouchRegion(2, areaX, 10, GameCanvas.screenWidth - spriteSets[4][19].width - unitSize - areaX,
                GameCanvas.screenHeight - 10, 3);
    }

    /**
     * Switches the player mode, clearing all keys and firing first. Mode 0 sets up a fresh flight
     * (frames, hit points, fuel, start position, weapons and HUD bars). Mode 1 starts the crash
     * explosion, mode 2 runs out of fuel, and mode 4 keeps the final score and restores the
     * level-start score.
     */
    public static final void setPlayMode(int mode) {
        GameLib.keyMissile = false;
        GameLib.keyBomb = false;
        GameLib.keySoftRight = false;
        GameLib.keySoftLeft = false;
        GameLib.keyDown = false;
        GameLib.keyFire = false;
        GameLib.keyUp = false;
        GameLib.keyRight = false;
        GameLib.keyLeft = false;
        GameLib.anyKey = false;
        firing = false;
        playMode = mode;
        switch (mode) {
            case 0: {
                playerOverlay2 = null;
                playerOverlay = null;
                cannonFrame = -1;
                playerFrame = spriteSets[0][61];
                weaponFrame = -1;
                burstShots = 1;
                fireCooldown = 16;
                if (weaponType == 1) {
                    fireCooldown = 10;
                }
                missileCooldown = 0;
                bombCooldown = 0;
                // Hit points: 8, 12 with armor 6, 14 with armor 7. Fuel doubles with item 3.
                ammo = 8;
                if (weaponOwned[6]) {
                    ammo = 12;
                }
                if (weaponOwned[7]) {
                    ammo = 14;
                }
                shownAmmo = ammo;
                timeLeft = 1800 * (weaponOwned[3] ? 2 : 1);
                // Start height comes from the first column of the map. With tile set 2, the first
                // damaging cell at row r gives y = (r * 24 - groundOffset) / 2, the shift by 15
                // doing the halving: row 6 with groundOffset -72 gives 108.0. With set 3, the
                // first other cell sets y to (levelHeight - row) * 24 / 2.
                for (int row = 0; row < levelHeight; row++) {
                    short tile = tileData[row * levelWidth];
                    if (spriteSetIndex == 2) {
                        if ((tile & 0x4000) != 0) {
                            playerPos.set(0, (row * 24 - groundOffset) << 15);
                            break;
                        }
                    } else if ((tile & 0x4000) == 0) {
                        playerPos.set(0, (row * 24 + groundOffset) << 15);
                        playerPos.set(0, ((levelHeight - row) * 24) << 15);
                        break;
                    }
                }
                // Then clamp x to the left margin, as updateGameplay does.
                int minPlayerX = (GameCanvas.screenWidth >> 3) << 16;
                if (hasHud && osbImages != null) {
                    try {
                        int hudMinX = (osbImages[7].getWidth() + 10) << 16;
                        if (minPlayerX < hudMinX) {
                            minPlayerX = hudMinX;
                        }
                    } catch (Exception e) {
                    }
                }
                if (playerPos.x - scrollX < minPlayerX && levelPhase == 0) {
                    playerPos.x = scrollX + minPlayerX;
                }
                // Bombs: 10, or 20 with item 2. Missiles: 10 with either missile item.
                bombCount = 10 * (weaponOwned[2] ? 2 : 1);
                missileCount = !weaponOwned[4] && !weaponOwned[5] ? 0 : 10;
                missileReady = weaponOwned[5];
                // Fuel bar full, losing one pixel per timeLeft / width ticks. Health bar drawn at
                // full width, at width / hit points pixels per point.
                int fullWidth = spriteSets[0][127].width;
                ammoBarTarget = timeLeft / fullWidth;
                ammoBarStep = timeLeft;
                ammoBarWidth = fullWidth;
                hudDirty = true;
                int healthWidth = spriteSets[0][128].width;
                ammoBarMax = healthWidth / ammo;
                ammoLast = ammo;
                ammoBarFill = healthWidth;
                hudDirty = true;
                return;
            }
            case 1: {
                sound.stop();
                if (sound.play(SND_BOOM, 1) == -1) {
                    sound.play(SND_BOMB, 1);
                }
                weaponFrame = -1;
                // Move the position to the bottom center of the flight frame, and take the hit box
                // from that point using the flight frame's offsets, before the crash frame
                // replaces it.
                playerPos.x += (playerFrame.offsetX + (playerFrame.width >> 1)) << 16;
                playerPos.y += (playerFrame.offsetY + playerFrame.height) << 16;
                int hx = playerPos.x + (playerFrame.offsetX << 16);
                int hy = playerPos.y + (playerFrame.offsetY << 16);
                int hw = playerFrame.width;
                int hh = playerFrame.height;
                shakeIndex = 0;
                playerFrame = spriteSets[0][23];
                // The crash acts as an explosion (kind 26): live actors within 24 pixels of the
                // box are hit and the screen shakes.
                checkHits(hx, hy, hw, hh, true, 26, null);
                SoundPlayer.vibrate(1000);
                return;
            }
            case 2:
                ammo = 0;
                weaponFrame = -1;
                playerFrame = spriteSets[0][64];
                return;
            case 4:
                finalScore = score;
                // score - (score - savedScore) equals savedScore: with 1500 now and 1000 saved,
                // finalScore is 1500 and score goes back to 1000.
                score -= score - savedScore;
                break;
            default:
                break;
        }
    }

    /**
     * Leaves the current state and enters newState. It clears touch regions, frees what the old
     * state loaded, clears keys, and then loads what the new state needs. Loading steps park
     * currentState at -1 and restore it afterwards, so tick and paint wait, and showProgress makes
     * each setProgress repaint the red line. lastState keeps the state that was left.
     */
    public static final void changeState(int newState) {
        clearTouchRegion(-1);
        lastState = currentState;
        currentState = -1;
        progressPixels = 0;
        showProgress = true;
        switch (lastState) {
            case 1:
                // The menu background stays for name entry, which draws it.
                if (newState != 9) {
                    MenuScreen.background = null;
                }
                MenuScreen.headerImage = null;
                MenuScreen.footerImage = null;
                provImage = null;
                unloadSet(4);
                unloadSet(5);
                MenuScreen.menuSprites = null;
                GameLib.collectGarbage();
                break;
            case 2:
                // Leaving play frees sprite set 0, the background and the button images; entering
                // state 2 again reloads them.
                unloadSet(0);
                backgroundImage = null;
                osbImages = null;
                GameLib.collectGarbage();
                break;
            case 3:
            case 4:
            case 5:
                showProgress = false;
                unloadSet(4);
                endImage = null;
                endFont = null;
                endText2 = null;
                endText = null;
                GameLib.collectGarbage();
                break;
            case 6:
                radarAnimating = false;
                unloadSet(1);
                unloadSet(4);
                hudFrame = 0;
                radarFrame = 0;
                backgroundImage = null;
                GameLib.collectGarbage();
                break;
            case 8:
                menuLines = null;
                showProgress = false;
                unloadSet(4);
                clearTouchRegion(0);
                clearTouchRegion(1);
                GameLib.collectGarbage();
                break;
            case 9:
                showProgress = false;
                // The menu background stays when returning to the menu.
                if (newState != 1) {
                    MenuScreen.background = null;
                    GameLib.collectGarbage();
                }
                break;
            case 10:
                provImage = null;
                unloadSet(6);
                GameLib.collectGarbage();
                break;
            default:
                break;
        }
        GameLib.clearKeys();
        firing = false;
        currentState = newState;
        switch (newState) {
            case 0:
                barWidth = GameCanvas.screenWidth - 20;
                barHeight = 10;
                barBaseY = GameCanvas.screenHeight - barHeight - 20;
                barX = (GameCanvas.screenWidth - barWidth) >> 1;
                progressMax = 10;
                progressValue = -1;
                break;
            case 1: {
                // Menu: load its background, header image, small logo and, when missing, sprite
                // sets 5 and 4, and ask updateMenu to restart the music.
                int savedState = currentState;
                currentState = -1;
                setProgress(0);
                loadMenuBackground();
                setProgress(20);
                MenuScreen.headerImage = GameLib.loadImage("/name");
                setProgress(40);
                if (MenuScreen.footerImage == null) {
                    MenuScreen.footerImage = GameLib.loadImage("/logosmall");
                    setProgress(60);
                }
                if (spriteSets[5] == null) {
                    loadSpriteSet(5, null);
                    setProgress(80);
                }
                MenuScreen.menuSprites = spriteSets[5];
                if (spriteSets[4] == null) {
                    loadSpriteSet(4, null);
                }
                setProgress(100);
                showProgress = false;
                GameLib.clearKeys();
                currentState = savedState;
                soundRestart = true;
                break;
            }
            case 2: {
                // Play: load sprite set 0, the background and the buttons when missing. The level
                // itself is loaded by restartLevel, not here.
                sound.stop();
                int progress = 0;
                int savedState = currentState;
                currentState = -1;
                setProgress(0);
                sound.stop();
                hudDirty = true;
                progress += 5;
                setProgress(5);
                if (spriteSets[0] == null) {
                    loadSpriteSet(0, null);
                    progress += 25;
                }
                progress += 10;
                setProgress(progress);
                if (backgroundImage == null) {
                    loadBackground();
                }
                if (hasHud) {
                    initOnScreenButtons();
                }
                setProgress(100);
                showProgress = false;
                GameLib.clearKeys();
                currentState = savedState;
                GameLib.lastTickTime = System.currentTimeMillis();
                break;
            }
            case 3: {
                savedScore = score;
                stateStartTime = System.currentTimeMillis();
                sound.stop();
                // Level cleared: free the level data and both tile sets before loading the end
                // image.
                tileData = null;
                spawnQueue = null;
                unloadSet(2);
                unloadSet(3);
                GameLib.collectGarbage();
                sound.play(SND_LEVEL_COMPLETE, 1);
                endImage = GameLib.loadImage("/victory");
                endText = GameLib.getString("LCMPLT");
                // Insert the level number after the first word of LCMPLT: "Level complete" at
                // level index 2 becomes "Level 3 complete".
                int space = endText.indexOf(" ");
                if (space != -1) {
                    String fullText = endText;
                    endText = fullText.substring(0, space);
                    endText = new StringBuffer().append(endText).append(" ").append(currentLevel + 1).append(" ")
                            .append(fullText.substring(space + 1, fullText.length())).toString();
                }
                GameLib.clearKeys();
                break;
            }
            case 4:
                // Failed: setPlayMode(4) records finalScore and restores the level-start score.
                setPlayMode(4);
                stateStartTime = System.currentTimeMillis();
                sound.stop();
                GameLib.collectGarbage();
                // Fall back to the game-over tune when the level-lose sound cannot play.
                if (sound.play(SND_LEVEL_LOSE, 1) == -1) {
                    sound.play(SND_GAME_OVER, -1);
                }
                endImage = GameLib.loadImage("/failed");
                GameLib.clearKeys();
                break;
            case 5:
                stateStartTime = System.currentTimeMillis();
                sound.stop();
                sound.play(SND_GAME_OVER, -1);
                endImage = GameLib.loadImage("/gameover");
                menuScroll = 0;
                menuLines = null;
                // BSMS decides whether game over first offers to text the score or goes straight
                // to the continue prompt.
                if (!sendSms) {
                    smsStage = 2;
                    statusKey = "CONT";
                } else {
                    smsStage = 4;
                    statusKey = "SMS_TEXT";
                }
                if (spriteSets[4] == null) {
                    loadSpriteSet(4, null);
                }
                GameLib.clearKeys();
                break;
            case 6: {
                int savedState = currentState;
                currentState = -1;
                setProgress(0);
                selectedWeapon = 0;
                // Shop: free the play set; load the shop set 1, the button set 4 and the shop
                // background; then highlight the first unowned item.
                unloadSet(0);
                GameLib.collectGarbage();
                setProgress(10);
                loadSpriteSet(1, null);
                setProgress(30);
                loadSpriteSet(4, null);
                setProgress(60);
                backgroundImage = GameLib.loadPalettedImage("/back0.png", "/back0.pal");
                setProgress(90);
                selectedWeapon = 0;
                while (weaponOwned[selectedWeapon]) {
                    if (++selectedWeapon == 9) {
                        selectedWeapon = 0;
                    }
                }
                setProgress(100);
                showProgress = false;
                GameLib.clearKeys();
                currentState = savedState;
                break;
            }
            case 7:
                // Victory resets to level 0 and loads the end font, using system-font colors when
                // it is missing.
                levelPhase = 0;
                lastLevelNumber = currentLevel;
                currentLevel = 0;
                MenuScreen.saveProgress(0);
                stateStartTime = System.currentTimeMillis();
                sound.stop();
                GameLib.collectGarbage();
                if (sound.play(SND_WIN_GAME, -1) == -1) {
                    sound.play(0, -1);
                }
                endImage = GameLib.loadImage("/victory");
                endText = GameLib.getString("VICTORY");
                endFont = new BitmapFont();
                endFont.load("/textfonts/2/");
                if (endFont.glyphChars[0] == null) {
                    endFont.useSystemFont = true;
                    endFont.textColor = 13421568;
                    endFont.outlineColor = 3149840;
                }
                GameLib.clearKeys();
                break;
            case 8:
                menuScroll = 0;
                menuLines = null;
                // Purchase prompts draw the shop instead of the menu background.
                if (smsStage != 7) {
                    loadMenuBackground();
                }
                if (spriteSets[4] == null) {
                    loadSpriteSet(4, null);
                }
                GameLib.clearKeys();
                break;
            case 9:
                dirtyUI = true;
                NameEntry.dirty = true;
                creditsText = new StringBuffer().append(GameLib.getString("ENAME")).append(":").toString();
                loadMenuBackground();
                if (nameEntry == null) {
                    // Name entry grid: 10 columns, 2 fewer on screens under 200 pixels wide and 2
                    // fewer with the system font or a wide W, so a 176-pixel screen with the
                    // system font gets 6. The grid fills the screen less an eighth of the height
                    // and a thirty-second of the width on each side.
                    int marginY = GameCanvas.screenHeight >> 3;
                    int marginX = GameCanvas.screenWidth >> 5;
                    int columns = 10;
                    if (GameCanvas.screenWidth < 200) {
                        columns -= 2;
                    }
                    if (fontSmall.useSystemFont || fontSmall.stringWidth("W") > 12) {
                        columns -= 2;
                    }
                    nameEntry = new NameEntry("ABCDEFGHIJKLMNOPQRSTUVWXYZ", columns, marginX, marginY,
                            GameCanvas.screenWidth - (marginX << 1), GameCanvas.screenHeight - (marginY << 1));
                    nameEntry.text = playerName;
                }
                if (spriteSets[4] == null) {
                    loadSpriteSet(4, null);
                }
                GameLib.clearKeys();
                break;
            default:
                break;
        }
        // Loading is over, so later setProgress calls do not repaint.
        showProgress = false;
    }

    /**
     * Shows menu screen number screen in state 1. It records the previous screen, resets
     * MenuScreen's scroll, selection and mode, and builds the item list or text mode that screen
     * uses.
     */
    private static void changeMenu(int screen) {
        clearTouchRegion(-1);
        previousScreen = currentScreen;
        currentScreen = screen;
        MenuScreen.scrollTop = 0;
        MenuScreen.selectedIndex = 0;
        MenuScreen.lastItemSelected = false;
        MenuScreen.state = 0;
        switch (currentScreen) {
            case 0: {
                int i = 0;
                mainMenuItems = null;
                MenuScreen.refreshLayout();
                menuIndexOffset = 0;
                // The main menu has no Resume when no game is paused and level 0 is current. Both
                // array sizes leave room for Exit, plus one slot for WAP.
                if (!resumeAvailable && currentLevel == 0 && MenuScreen.selectedIndex == 0) {
                    int count = 6;
                    if (wapEnabled) {
                        count++;
                    }
                    mainMenuItems = new String[count];
                    menuIndexOffset = 1;
                } else {
                    int count = 7;
                    if (wapEnabled) {
                        count++;
                    }
                    mainMenuItems = new String[count];
                    mainMenuItems[i++] = GameLib.getString("RESUME");
                }
                mainMenuItems[i++] = GameLib.getString("NGAME");
                mainMenuItems[i++] = GameLib.getString("OPTIONS");
                mainMenuItems[i++] = GameLib.getString("HS");
                mainMenuItems[i++] = GameLib.getString("HELP");
                if (wapEnabled) {
                    mainMenuItems[i++] = GameLib.getString("WAP");
                }
                mainMenuItems[i++] = GameLib.getString("ABOUT");
                mainMenuItems[i] = GameLib.getString("EXIT");
                // Without a header image and with rows to spare, center the list vertically.
                if (MenuScreen.headerImage == null && MenuScreen.visibleRows > mainMenuItems.length
                        && spriteSets[5] != null) {
                    int padding = (spriteSets[5][0].height - fontLarge.getHeight()) >> 1;
                    MenuScreen.menuTop = (GameCanvas.screenHeight
                            - mainMenuItems.length * (MenuScreen.rowHeight + padding)) >> 1;
                }
                MenuScreen.setItems(mainMenuItems);
                MenuScreen.menuItems = mainMenuItems;
                if (MenuScreen.scrollTop + MenuScreen.visibleRows - 1 < MenuScreen.selectedIndex) {
                    MenuScreen.scrollTop++;
                }
                return;
            }
            case 1: {
                // The options array is sized once: sound, auto-fire and Back, plus vibration and
                // controls when they are enabled.
                if (soundMenuItems == null) {
                    int count = 3;
                    if (vibrationOn) {
                        count++;
                    }
                    if (setCtrl) {
                        count++;
                    }
                    soundMenuItems = new String[count];
                }
                int i = 0;
                if (SoundPlayer.ready) {
                    soundMenuItems[i++] = GameLib.getString("SON");
                } else {
                    soundMenuItems[i++] = GameLib.getString("SOFF");
                }
                if (vibrationOn) {
                    if (SoundPlayer.vibrateEnabled) {
                        soundMenuItems[i++] = GameLib.getString("VON");
                    } else {
                        soundMenuItems[i++] = GameLib.getString("VOFF");
                    }
                }
                soundMenuItems[i++] = GameLib.getString(autoFire ? "AFON" : "AFOFF");
                if (setCtrl) {
                    soundMenuItems[i++] = GameLib.getString("SET_CTR");
                }
                soundMenuItems[i] = GameLib.getString("BACK");
                // MenuScreen.setItems receives every label the options can show, with empty
                // strings for absent features, while menuItems holds the current labels.
                MenuScreen.setItems(new String[]{GameLib.getString("SON"), GameLib.getString("SOFF"),
                        vibrationOn ? GameLib.getString("VON") : "", vibrationOn ? GameLib.getString("VOFF") : "",
                        GameLib.getString("AFON"), GameLib.getString("AFOFF"), GameLib.getString("BACK"),
                        setCtrl ? GameLib.getString("SET_CTR") : ""});
                MenuScreen.menuItems = soundMenuItems;
                return;
            }
            case 2: {
                MenuScreen.state = 1;
                MenuScreen.skinSprites = spriteSets[4];
                if (settingsMenuItems == null) {
                    int count = 3;
                    if (downloadAllowed) {
                        count++;
                    }
                    settingsMenuItems = new String[count];
                }
                int i = 0;
                settingsMenuItems[i++] = GameLib.getString("SHOW");
                settingsMenuItems[i++] = GameLib.getString("RESET");
                if (downloadAllowed) {
                    settingsMenuItems[i++] = GameLib.getString("DWNLD");
                }
                settingsMenuItems[i] = GameLib.getString("BACK");
                // Width of the widest high-score name in the large font, at least 1.
                MenuScreen.extraWidth = 1;
                try {
                    String[] names = HighScores.getNames();
                    for (int k = 0; k < names.length; k++) {
                        int width;
                        if (names[k] != null && (width = fontLarge.stringWidth(names[k])) > MenuScreen.extraWidth) {
                            MenuScreen.extraWidth = width;
                        }
                    }
                } catch (Exception e) {
                }
                MenuScreen.setItems(settingsMenuItems);
                MenuScreen.menuItems = settingsMenuItems;
                return;
            }
            case 3:
                MenuScreen.state = 2;
                MenuScreen.skinSprites = spriteSets[4];
                MenuScreen.setHelpText("HELP_TXT");
                return;
            case 4:
                MenuScreen.state = 6;
                MenuScreen.skinSprites = spriteSets[4];
                MenuScreen.setHelpText("ABOUT_TXT");
                return;
            case 5:
                // Controls screen: nine labels, CTRL0 to CTRL8.
                MenuScreen.menuItems = new String[9];
                for (int i = 0; i < MenuScreen.menuItems.length; i++) {
                    MenuScreen.menuItems[i] = GameLib.getString(new StringBuffer().append("CTRL").append(i).toString());
                }
                MenuScreen.scoreIndex = 0;
                GameLib.anyKey = false;
                MenuScreen.state = 8;
                break;
            default:
                break;
        }
    }

    /**
     * Takes a free actor (phase 2) from enemyPool when adversary is true, else from bulletPool,
     * searching from the last slot. The actor becomes live (phase 0) with the given kind. Returns
     * null when every actor of that pool is in use.
     */
    public static final Actor spawnSprite(boolean adversary, int type) {
        Actor pull = null;
        if (adversary) {
            for (int i = enemyPool.length - 1; i >= 0; i--) {
                if (enemyPool[i].phase == 2) {
                    pull = enemyPool[i];
                    pull.phase = 0;
                    pull.setKind(type);
                    return pull;
                }
            }
            return pull;
        }
        for (int i = bulletPool.length - 1; i >= 0; i--) {
            if (bulletPool[i].phase == 2) {
                pull = bulletPool[i];
                pull.phase = 0;
                pull.setKind(type);
                break;
            }
        }
        return pull;
    }

    /**
     * True when the box at (x1, y1) sized w1 x h1 and the box at (x2, y2) sized w2 x h2 share
     * area; the sizes come after both positions. Boxes that only touch do not overlap: x1 0 with
     * w1 10 and x2 10 fails 10 < 10.
     */
    public static final boolean rectOverlap(int x1, int y1, int x2, int y2, int w1, int h1, int w2, int h2) {
        if (x2 < x1 + w1 && x1 < x2 + w2 && y2 < y1 + h1 && y1 < y2 + h2) {
            return true;
        }
        return false;
    }

    /**
     * Random value from 0 to max - 1: the remainder's sign is flipped when negative, so -7 with
     * max 5 gives -2 and then 2. max must be positive.
     */
    public static final int randomInt(int max) {
        int r = GameLib.random.nextInt() % max;
        if (r < 0) {
            return -r;
        }
        return r;
    }

    /**
     * During play, marks Resume and arms tick's delayed move to the menu. In every state it stops
     * the sound and asks for the music to restart.
     */
    public static final void pauseGame() {
        if (currentState == 2) {
            resumeAvailable = true;
            pendingTouchReset = true;
            lastTouchTime = System.currentTimeMillis();
        }
        try {
            sound.stop();
            soundRestart = true;
        } catch (Throwable th) {
        }
    }

    /**
     * Ends the application run: restores the level-start score, saves progress, releases the sound
     * player and stops the main loop.
     */
    public static void stopGame() {
        score -= score - savedScore;
        MenuScreen.saveProgress(0);
        if (sound != null) {
            sound.release();
            sound = null;
        }
        GameLib.running = false;
    }

    /**
     * Fills the screen with bgColor and draws the image, if any, centered on the bottom edge.
     */
    public static void drawBackground(Graphics g, int bgColor, Image background) {
        g.setColor(bgColor);
        g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        if (background != null) {
            g.drawImage(background, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight, 33);
        }
    }

    /**
     * Frees sprite set idx by clearing its frames, sprites and image sheet, so loadSpriteSet reads
     * it again next time. With -1 it frees nothing and only collects garbage.
     */
    private static void unloadSet(int idx) {
        if (idx != -1) {
            if (spriteSets[idx] != null) {
                for (int i = 0; i < spriteSets[idx].length; i++) {
                    spriteSets[idx][i] = null;
                }
            }
            spriteSets[idx] = null;
            if (frameSets[idx] != null) {
                for (int i = 0; i < frameSets[idx].length; i++) {
                    frameSets[idx][i] = null;
                }
            }
            frameSets[idx] = null;
            if (frameSetHeaders[idx] != null) {
                frameSetHeaders[idx] = null;
            }
        }
        GameLib.collectGarbage();
    }

    /**
     * Frees every pooled actor by setting phase 2; active level actors are left as they are.
     */
    public static void clearSprites() {
        if (enemyPool != null) {
            for (int i = enemyPool.length - 1; i >= 0; i--) {
                if (enemyPool[i] != null) {
                    enemyPool[i].phase = 2;
                }
            }
        }
        if (bulletPool != null) {
            for (int i = bulletPool.length - 1; i >= 0; i--) {
                if (bulletPool[i] != null) {
                    bulletPool[i].phase = 2;
                }
            }
        }
    }

    public static void checkHits(int tx, int ty, int tw, int th, boolean sticky, int kind, Actor owner) {
        boolean hit = false;
        for (int i = 0; i < activeCount; i++) {
            Actor a = activeSprites[i];
            if (a != null && a.phase == 0 && a.kind != 21 && a.kind != 20) {
                int x1 = (a.pos.x >> 16) + a.frame.offsetX;
                int y1 = (a.pos.y >> 16) + a.frame.offsetY;
                int expand = 0;
                if (sticky) {
                    expand = 24;
                }
                if (rectOverlap(x1, y1, (tx >> 16) - expand, (ty >> 16) - expand, a.frame.width, a.frame.height,
                        tw + (expand << 1), th + (expand << 1))) {
                    if (kind == 26) {
                        // An explosion restarts the scan once with the widened area.
                        if (!hit) {
                            hit = true;
                            i = -1;
                        }
                        shakeIndex = 0;
                        sticky = true;
                    }
                    a.onHit(owner);
                    if (owner != null) {
                        owner.onHit(a);
                    }
                    if (kind != 26) {
                        return;
                    }
                }
            }
        }
    }

    private static int computeTargetX(int x, int y, int angle) {
        int result = y;
        if (playerDirection == 5) {
            result = x - 7077888 + angle;
        } else if (playerDirection == 6) {
            result = -(x - 7077888 + angle);
        }
        return result;
    }

    private static void drawScrollingText(Graphics g, String text, int slot, BitmapFont font, int x, int y, int w) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.setClip(x, y, w, font.getHeight());
        int anchor = 20;
        // Text wider than the box scrolls left, pauses, then scrolls back.
        if (font.stringWidth(text) > w) {
            if (scrollStateArr[0] == 0) {
                scrollStepArr[0] = 0;
                scrollStateArr[0] = 1;
                scrollTickArr[0] = 0L;
                scrollTimeArr[0] = System.currentTimeMillis();
            } else if (scrollStateArr[0] == 1) {
                if (System.currentTimeMillis() - scrollTimeArr[0] > 1000L) {
                    scrollStateArr[0] = 2;
                }
            } else if (scrollStateArr[0] == 2) {
                if (System.currentTimeMillis() - scrollTickArr[0] > 100L) {
                    scrollStepArr[0]++;
                    scrollTickArr[0] = System.currentTimeMillis();
                }
                text = text.substring(scrollStepArr[0]);
                if (font.stringWidth(text) < w) {
                    scrollStateArr[0] = 3;
                    scrollTimeArr[0] = System.currentTimeMillis();
                }
            } else if (scrollStateArr[0] == 3) {
                text = text.substring(scrollStepArr[0]);
                if (System.currentTimeMillis() - scrollTimeArr[0] > 1500L) {
                    if (scrollStepArr[0] == 0) {
                        scrollStateArr[0] = 2;
                    } else {
                        scrollStateArr[0] = 4;
                    }
                }
            } else if (scrollStateArr[0] == 4) {
                if (System.currentTimeMillis() - scrollTickArr[0] > 100L) {
                    scrollStepArr[0]--;
                    scrollTickArr[0] = System.currentTimeMillis();
                }
                text = text.substring(scrollStepArr[0]);
                if (scrollStepArr[0] == 0) {
                    scrollStateArr[0] = 3;
                    scrollTimeArr[0] = System.currentTimeMillis();
                }
            }
        } else {
            x += w;
            anchor = 24;
        }
        font.drawString(g, text, x, y, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private static void fillBarSides(Graphics g, int y, Frame f, Frame s) {
        centerX = (GameCanvas.screenWidth - f.width) >> 1;
        centerX += (GameCanvas.screenWidth - f.width) % 2;
        if (s != null) {
            for (int x = 0; x < centerX; x += s.width) {
                s.draw(g, x - s.offsetX, y, 0);
                s.draw(g, GameCanvas.screenWidth - x - s.offsetX - s.width, y, 0);
            }
        }
    }

    private static void loadBackground() {
        backgroundImage = null;
        GameLib.collectGarbage();
        if (bgTable[bgIndex][2] >= 0) {
            backgroundImage = GameLib.loadPalettedImage(
                    new StringBuffer().append("/back").append(bgTable[bgIndex][1]).append(".png").toString(),
                    new StringBuffer().append("/back").append(bgTable[bgIndex][2]).append(".pal").toString());
        } else {
            backgroundImage = GameLib.loadImage(new StringBuffer().append("/back").append(bgTable[bgIndex][1])
                    .toString());
        }
        setProgress(80);
        int barH = spriteSets[0][132].height;
        if (backgroundImage != null) {
            bgY = GameCanvas.screenHeight - backgroundImage.getHeight() - barH;
            if (bgTable[bgIndex][0] == 1) {
                // Tile the background vertically over the whole screen height.
                Image newImg = Image.createImage(backgroundImage.getWidth(), GameCanvas.screenHeight);
                Graphics g = newImg.getGraphics();
                int h = -backgroundImage.getHeight();
                for (int yy = newImg.getHeight(); yy > h; yy += h) {
                    g.drawImage(backgroundImage, 0, yy, 0);
                }
                backgroundImage = newImg;
                GameLib.collectGarbage();
                bgY = 0;
                return;
            }
            if (bgTable[bgIndex][2] >= 0 && backgroundImage.getHeight() > 220
                    && (GameCanvas.screenHeight - barH) / backgroundImage.getHeight() >= 2) {
                Image newImg = Image.createImage(backgroundImage.getWidth(),
                        backgroundImage.getHeight() + (backgroundImage.getHeight() >> 2));
                int fillColor = bgTable[bgIndex][2] == 0 ? 15923190 : 13758954;
                Graphics g = newImg.getGraphics();
                g.setColor(fillColor);
                g.setClip(0, 0, newImg.getWidth(), newImg.getHeight());
                g.fillRect(0, 0, newImg.getWidth(), newImg.getHeight());
                g.drawImage(backgroundImage, 0, 0, 0);
                backgroundImage = newImg;
                GameLib.collectGarbage();
                bgY = GameCanvas.screenHeight - backgroundImage.getHeight() - barH;
                return;
            }
        } else {
            bgY = GameCanvas.screenHeight - barH;
        }
    }

    private static void loadMenuBackground() {
        if (MenuScreen.background == null) {
            GameLib.collectGarbage();
            MenuScreen.background = GameLib.loadImage("/back");
        }
    }

    private static int hexDigit(int ch) {
        if (ch >= 48 && ch <= 57) {
            return ch - 48;
        }
        if (ch >= 65 && ch <= 90) {
            return ch - 65 + 10;
        }
        if (ch >= 97 && ch <= 122) {
            return ch - 97 + 10;
        }
        return 0;
    }

    static byte[] decodeHex(String text, int key) {
        byte[] bytes = new byte[text.length() >> 1];
        int i = 0;
        int j = 0;
        while (i < text.length()) {
            bytes[j] = (byte) ((((hexDigit(text.charAt(i)) << 4) & 0xf0) | (hexDigit(text.charAt(i + 1)) & 0xf))
                    ^ key);
            i += 2;
            j++;
        }
        return bytes;
    }

    static int randomSeed() {
        return Math.abs(new Random().nextInt() % (rndMax - rndMin) + rndMin);
    }

    // Reads a hex-encoded property (from the descriptor, the system or the manifest)
    // and compares it with another descriptor value; the outcome is returned as a seed.
    static int verifyProperty(String key, int xorKey) {
        int result = randomSeed();
        try {
            String sizeKey = new String(encodedKeyG);
            String sizeValue = ((MIDlet) GameLib.midlet).getAppProperty(sizeKey);
            String value = ((MIDlet) GameLib.midlet).getAppProperty(key);
            if (value == null) {
                value = System.getProperty(key);
            }
            if (value == null) {
                InputStream stream = GameLib.getResourceStream(new String(encodedKeyJ));
                DataInputStream data = new DataInputStream(stream);
                try {
                    if (false) {
                        throw (EOFException) null;
                    }
                    String line;
                    while ((line = GameLib.readLine(data, false)) != null) {
                        int colon = line.indexOf(':');
                        if (colon > -1 && line.substring(0, colon).equals(key)) {
                            value = line.substring(colon + 2, line.length());
                            break;
                        }
                    }
                } catch (EOFException e) {
                }
                data.close();
            }
            byte[] bytes = decodeHex(value, xorKey);
            int expected = sizeValue == null ? -1 : Integer.parseInt(sizeValue);
            int decoded = (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
            String empty = new String();
            if (Math.abs(expected - decoded) < 3 && Math.abs((expected >> 2) - (decoded >> 2)) < 2) {
                result = -randomSeed();
                GameLib.properties.put(sizeKey, new StringBuffer().append("").append(result).toString());
            }
            String midpKey = new String(encodedKeyI);
            String midpValue = ((MIDlet) GameLib.midlet).getAppProperty(midpKey);
            if (midpValue.equals(empty)) {
                GameLib.properties.put(midpKey, empty);
            } else {
                String reversed = "";
                for (int i = midpValue.length() - 1; i >= 0; i--) {
                    reversed = new StringBuffer().append(reversed).append(midpValue.charAt(i)).toString();
                }
                if (midpValue.equals(reversed)) {
                    result -= result - rndMax - (Integer.parseInt(midpValue) >> 8);
                    GameLib.properties.put(reversed, new StringBuffer().append("").append(result).toString());
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    private static void updateMovement() {
        if (touchX != -1111 && touchY != -1111 && touchZones != null) {
            GameLib.clearKeys();
            for (int i = 0; i < touchZones.length; i++) {
                if (touchZones[i] != null && touchZones[i][4] != 0) {
                    try {
                        int left = touchZones[i][0];
                        int top = touchZones[i][1];
                        int right = left + touchZones[i][2];
                        int bottom = top + touchZones[i][3];
                        if (touchX >= left && touchX <= right && touchY >= top && touchY <= bottom) {
                            GameLib.setKey(touchZones[i][4], true);
                            if (touchZones[i][5] != 0) {
                                GameLib.setKey(touchZones[i][5], true);
                            }
                            if (touchZones[i][4] == Canvas.KEY_NUM5) {
                                GameLib.clearKeys();
                                touchX = -1111;
                                touchY = -1111;
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    private static void initOnScreenButtons() {
        if (osbImages == null) {
            osbImages = new Image[8];
            for (int i = 0; i < osbImages.length; i++) {
                osbImages[i] = GameLib.loadImage(new StringBuffer().append("/osb").append(i).toString());
            }
        }
        osbLeft = new Image[]{osbImages[0], osbImages[1], osbImages[4], osbImages[5]};
        osbRight = new Image[]{osbImages[3], osbImages[2], osbImages[6], osbImages[7]};
        osbLeftIds = new int[]{Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_POUND, Canvas.KEY_STAR};
        osbRightIds = new int[]{Canvas.KEY_NUM6, Canvas.KEY_NUM4, GameLib.softKeyLeftCode, GameLib.softKeyRightCode};
        try {
            osbW = osbImages[7].getWidth();
            osbH = osbImages[7].getHeight();
            osbHalfH = osbH >> 1;
            osbHalfW = osbW >> 1;
            osbLeftX = osbW >> 1;
            osbRightX = GameCanvas.screenWidth - osbLeftX;
            osbStep = GameCanvas.screenHeight >> 2;
            osbTop = osbStep >> 1;
        } catch (Exception e) {
        }
        if (scoreBarImage != null && osbTop - osbHalfH < scoreBarImage.getHeight() - 5) {
            scoreBarX = osbW;
        }
        int slot = 0;
        int row = 0;
        int y = osbTop + 1;
        while (row < 4) {
            touchButtons[slot][0] = osbLeftX - osbHalfW;
            touchButtons[slot][1] = y - osbHalfH;
            touchButtons[slot][2] = osbW;
            touchButtons[slot][3] = osbH;
            touchButtons[slot][4] = osbLeftIds[row];
            touchButtons[slot][5] = 0;
            slot++;
            touchButtons[slot][0] = osbRightX - osbHalfW;
            touchButtons[slot][1] = y - osbHalfH;
            touchButtons[slot][2] = osbW;
            touchButtons[slot][3] = osbH;
            touchButtons[slot][4] = osbRightIds[row];
            touchButtons[slot][5] = 0;
            slot++;
            row++;
            y += osbStep;
        }
        touchActive = false;
        System.currentTimeMillis();
    }

    private static void paintTouchButtons(Graphics g) {
        try {
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            int slot = 0;
            int row = 0;
            int y = osbTop + 1;
            while (row < 4) {
                if ((slot != 4 || bombCount >= 1) && (slot != 6 || missileCount >= 1)) {
                    g.drawImage(osbLeft[row], osbLeftX, y, 3);
                }
                if (++slot != 5 || weaponOwned[8]) {
                    g.drawImage(osbRight[row], osbRightX, y, 3);
                }
                slot++;
                row++;
                y += osbStep;
            }
            // Buttons for spent weapons stop reacting.
            if (bombCount < 1) {
                touchButtons[4][4] = 0;
            } else {
                touchButtons[4][4] = osbLeftIds[2];
            }
            if (!weaponOwned[8]) {
                touchButtons[5][4] = 0;
            } else {
                touchButtons[5][4] = osbRightIds[2];
            }
            if (missileCount < 1) {
                touchButtons[6][4] = 0;
            } else {
                touchButtons[6][4] = osbLeftIds[3];
            }
            touchButtons[8][4] = 0;
            touchZones = touchButtons;
        } catch (Exception e) {
        }
    }

    public static final void pointerPressed(int x, int y) {
        if (currentState != 2) {
            touchDownTime = System.currentTimeMillis();
            touchX0 = x;
            touchY0 = y;
        }
        touchPending = false;
        for (int i = 0; i < touchRegions.length; i++) {
            if (touchRegions[i] != null && x > touchRegions[i][0] && x < touchRegions[i][0] + touchRegions[i][2]
                    && y > touchRegions[i][1] && y < touchRegions[i][1] + touchRegions[i][3]) {
                if (currentState == 9) {
                    if (touchRegions[i][4] == -1) {
                        if (nameEntry.selectCell(touchRegions[i][5], touchRegions[i][6])) {
                            GameLib.canvas.keyPressed(Canvas.KEY_NUM5);
                        }
                        return;
                    }
                } else {
                    if (currentState == 2) {
                        GameLib.canvas.keyPressed(keyCodes[touchRegions[i][4]]);
                        return;
                    }
                    if (currentState == 6) {
                        GameLib.canvas.keyPressed(keyCodes[touchRegions[i][4]]);
                        return;
                    }
                    if (MenuScreen.state == 0 || MenuScreen.state == 1) {
                        if (MenuScreen.menuItems != null) {
                            if (touchRegions[i][4] == 2 && i + MenuScreen.scrollTop != MenuScreen.selectedIndex) {
                                MenuScreen.selectedIndex = i + MenuScreen.scrollTop;
                                MenuScreen.needsRedraw = true;
                                touchDownTime = 0L;
                                return;
                            }
                            GameLib.canvas.keyPressed(keyCodes[touchRegions[i][4]]);
                            touchDownTime = 0L;
                            return;
                        }
                        GameLib.canvas.keyPressed(keyCodes[touchRegions[i][4]]);
                        return;
                    }
                }
                GameLib.canvas.keyPressed(keyCodes[touchRegions[i][4]]);
                return;
            }
        }
        if (currentState == 2) {
            touchX = x;
            touchY = y;
            touchDownTime = 0L;
        }
    }

    public static final void pointerReleased() {
        touchX = -1111;
        touchY = -1111;
        touchDownTime = 0L;
        touchPending = false;
        GameLib.releaseKeys();
        GameLib.keyFire = false;
        GameLib.keyRight = false;
        GameLib.keyLeft = false;
        GameLib.keyUp = false;
        GameLib.keyDown = false;
        System.currentTimeMillis();
    }

    public static final void pointerDragged(int x, int y) {
        if (currentState != 2) {
            touchX0 = x;
            touchY0 = y;
            return;
        }
        boolean wasDown = false;
        boolean wasUp = false;
        boolean wasLeft = false;
        boolean wasRight = false;
        if (GameLib.keyDown) {
            wasDown = true;
        }
        if (GameLib.keyUp) {
            wasUp = true;
        }
        if (GameLib.keyLeft) {
            wasLeft = true;
        }
        if (GameLib.keyRight) {
            wasRight = true;
        }
        pointerPressed(x, y);
        // Drop the opposite direction that was held before the drag.
        if (GameLib.keyUp && wasDown) {
            GameLib.keyDown = false;
        }
        if (GameLib.keyDown && wasUp) {
            GameLib.keyUp = false;
        }
        if (GameLib.keyRight && wasLeft && !wasRight) {
            GameLib.keyLeft = false;
        }
        if (GameLib.keyLeft && wasRight) {
            GameLib.keyRight = false;
        }
    }

    public static void setTouchKeyRegion(int index, int x, int y, int w, int h, int unused, int col, int row) {
        if (touchRegions[index] == null || touchRegions[index].length != 7) {
            touchRegions[index] = new int[7];
        }
        touchRegions[index][0] = x;
        touchRegions[index][1] = y;
        touchRegions[index][2] = w;
        touchRegions[index][3] = h;
        touchRegions[index][4] = -1;
        touchRegions[index][5] = col;
        touchRegions[index][6] = row;
    }

    public static void setSoftKeys(int left, int right) {
        keyCodes[0] = left;
        keyCodes[1] = right;
    }

    public static void setTouchRegion(int index, int x, int y, int w, int h, int key) {
        if (touchRegions[index] == null || touchRegions[index].length != 5) {
            touchRegions[index] = new int[5];
        }
        touchRegions[index][0] = x;
        touchRegions[index][1] = y;
        touchRegions[index][2] = w;
        touchRegions[index][3] = h;
        touchRegions[index][4] = key;
    }

    public static void clearTouchRegion(int index) {
        if (index == -1) {
            for (int i = 0; i < touchRegions.length; i++) {
                touchRegions[i] = null;
            }
            return;
        }
        touchRegions[index] = null;
    }

    public static void sizeChanged(int width, int height) {
        if ((orientation == 1 && width > height) || (orientation == 2 && width < height)) {
            pendingHeight = -1;
            pendingWidth = -1;
            flipScreen = true;
            try {
                GameLib.canvas.repaintNow();
            } catch (Exception e) {
            }
            return;
        }
        pendingWidth = width;
        pendingHeight = height;
        if (currentState == 10) {
            GameCanvas.screenWidth = width;
            GameCanvas.screenHeight = height;
        }
        flipScreen = false;
        flipImage = null;
        hudDirty = true;
        MenuScreen.needsRedraw = true;
        GameLib.frameCounter = 0;
        GameLib.clearKeys();
    }
}
