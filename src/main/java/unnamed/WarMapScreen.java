/*
 * Runs the campaign map shown between battles. It recolours the map image by each region's palette
 * slot, animates front arrows, lets the player pick an open region, and launches that region's
 * battle level. When a level is won, onLevelEnd edits regionColorIndex, the selectable list and
 * the arrow table, queues story messages and calls FrontEvents. updatePhase then plays a retract,
 * recolour and grow sequence that paintContent advances each frame before the map turns
 * interactive (phase 2). In phase 2 paintContent shows one queued message or replays one queued
 * level per frame. save and load write and read every field in one fixed order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.TankGame;

/** Campaign map screen: region selection, front arrows and campaign events. */
public final class WarMapScreen extends Widget {
    /**
     * Animation phase. 0 grows arrows in state 0, 1 shrinks arrows in state 1, and 2 is the
     * interactive map. paintContent hands over to updatePhase after 2 seconds in phase 0 or 1.
     * onKeyAction ignores every command until the phase is 2.
     */
    private byte phase = 0;
    /**
     * Seconds spent in the current phase. paintContent adds dt to it each frame, and phaseTime / 2
     * is the arrow animation progress.
     */
    private float phaseTime = 0f;

    /**
     * Per-arrow state, parallel to arrowFrom and arrowTo. 0 is new and growing, 1 is scheduled to
     * retract, 2 is fully drawn, and 3 is a free slot that addArrow may reuse and save leaves out.
     */
    private byte[] arrowStates = null;
    /**
     * Palette slot for each of the 52 regions. loadMap paints every pixel of a region with
     * palette[regionColorIndex[region]], and arrows take their colour from it too. Scripted wins
     * move taken regions to slot 0, and countRegions counts regions per slot.
     */
    public byte[] regionColorIndex = null;
    private byte[] arrowFrom = null;   // source region index per arrow
    private byte[] arrowTo = null;     // destination region index per arrow
    /**
     * Kept parallel to selectableLevels. addSelectable never stores a region twice, and
     * sortSelectable swaps both arrays together so each region keeps its level.
     */
    private byte[] selectableRegions = null;  // region index (0-51)
    private byte[] selectableLevels = null;  // level id per selectable region
    /**
     * Index into selectableRegions of the highlighted entry, or -1 when several regions are open
     * and none is chosen yet. In that case paintContent draws a selector on each open region and
     * shows the choose-region prompt, and Fire asks for a choice instead of starting a battle.
     */
    private int selectedIndex = 0;

    /**
     * FIFO queue of dialog texts, with the type of each in messageTypes. addMessage appends and
     * removeMessage drops the head. Both null and a zero-length array count as empty.
     */
    private String[] messages = null;
    private byte[] messageTypes = null;
    /**
     * Text of the newest type-12 message. addMessage keeps the real text here and queues only a
     * placeholder. So the type-12 dialog and the menu's situation tab (onMenuAction 3) both show
     * whatever was stored last.
     */
    private String statusText = "Brak init";

    /**
     * Outcome of the last battle as loadResources reads it: 1 applies the level as a win, 2 as a
     * loss, and any other value changes nothing. It is set back to 0 when a battle is launched and
     * when a campaign starts.
     */
    public static byte battleResult = 0;
    /**
     * Holds a level id (0-81), not a region index: it indexes regionProgress and levelName and is
     * passed to onLevelEnd as the level. -1 means no campaign has started, which makes
     * loadResources call startCampaign.
     */
    public static int currentRegion = 0;
    /**
     * Map mode chosen from the menu. 0 steps the selection between open regions and 1 pans the
     * camera. onMenuAction writes it only for tabs 0 and 1, and paintContent draws the matching
     * soft button.
     */
    private byte menuIndex;
    /**
     * Top-left corner of the visible map area. Drawing is translated by its negative.
     * clampCameraTo and the pan code keep x within 0..320 − (screenWidth − 29) and y within 0..240
     * − screenHeight.
     */
    private int cameraX, cameraY;

    // timestamp of the previous frame
    public long lastFrameTime;

    /**
     * Direction flags set by key presses. In mode 0 paintContent turns each into one selection
     * step and clears it. In mode 1 they stay set until the key is released and pan the camera at
     * 100 pixels per second.
     */
    private boolean panUp, panDown, panLeft, panRight;

    /**
     * Twenty-two colours, indexed by the values stored in regionColorIndex. Both the map recolour
     * and the arrows read them.
     */
    private static int[] palette = {-306606, -12701912, -4904897, -15563556, -547807, -7614, -4138974, -8475866,
            -6492334, -8857566, -7113922, -2044528, -9611958, -2366, -3187858, -7986637, -3299995, -4351647,
            -14263419, -6990535, -1086044, -16777216};

    /**
     * Maps the 6-bit quantised colour that loadMap computes for a pixel (64 possible values, one
     * entry each) to a region index 0-51. An entry of -1 means the pixel belongs to no region and
     * keeps its colour.
     */
    private static byte[] colorLookup = {-1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            -1, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 21, 42, 43, 44, 45,
            -1, 46, 47, 48, 49, 50, 51, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0};

    /**
     * Selector blink timer. blinkOn lasts 0.5 s and the off state 0.25 s. A selection change
     * restarts the cycle in the on state, so the new target shows at once.
     */
    private float blinkTimer = 0f;
    private boolean blinkOn = false;

    /**
     * Level name shown in the top panel. titleScroll is subtracted from the draw x, and titleWidth
     * is the title's width in the HUD font, measured once by setRegionTitle.
     */
    private String regionTitle = "";
    private int titleScroll = 0;
    private int titleWidth = 0;

    /**
     * Random pick for the intel side quests. onLevelEnd draws it on a real win when it offers a
     * hint, later capture cases compare it with a fixed number per level, and handleChoice uses it
     * to choose the hint text. Silent replays keep the old value.
     */
    public byte variant = 0;

    /**
     * Five offensive flags. reset clears them, save and load keep them in this order, and the win
     * for level 25 clears finnishOffensive.
     */
    public boolean finnishOffensive;
    public boolean greekOffensive;
    public boolean germanOffensive;
    public boolean italianOffensive;
    public boolean frenchOffensive;

    /**
     * Cleared at the start of every win and set again by specific ones: level 18 sets
     * germanOffensiveStarts and level 19 sets finnishOffensiveStarts. These flags are not saved.
     */
    public boolean finnishOffensiveStarts;
    public boolean greekOffensiveStarts;
    public boolean germanOffensiveStarts;
    public boolean italianOffensiveStarts;

    public boolean frenchOffensiveStarts;

    /**
     * Becomes true once phase 2 has no penalty, hint, message or queued replay left. Fire acts
     * only while it is set. Every answered dialog clears it, so paintContent must check the queues
     * again before the next choice.
     */
    private boolean awaitingChoice = false;

    /**
     * Sound sources registered by loadResources. play(0) plays this single entry with
     * task-completion and promotion dialogs.
     */
    private static String[] soundNames = {"s_ff"};

    /**
     * When true, loadResources keeps the map as it was: no task checks, no battleResult handling
     * and no campaign start. The constructor and the end of loadResources both clear it.
     */
    public static boolean resumed = false;
    /**
     * FrontEvents is built with this screen. onLevelEnd runs its apply* steps and updateFronts
     * after its own per-level cases.
     */
    private FrontEvents eventScript = null;

    // ---- menu state ----------------------------------------------------
    private static byte menuState = 4;   // 4 = menu closed
    private static float menuTimer = 0f;  // countdown before the menu selection is applied (seconds)
    /**
     * Highlighted menu tab, 0-4. Both step directions wrap around at the ends.
     */
    private static int menuSelection = 0;

    /**
     * Gate for paintContent. start and loadResources set it; stop and releaseResources clear it.
     * While it is false, frames draw nothing and act on nothing.
     */
    private boolean running = false;
    /**
     * Positions of the eight clouds drawn over the map. Cloud i uses cloudImages[i % 4].
     */
    private int[] cloudX, cloudY;

    // ======================================================================
    private static final float[][] arrowDirs = {
        {0.66f, 0.25f}, {1f, 0f}, {0.66f, -0.25f},
        {0f, 0.1f}, {0.66f, 0.1f}, {0.66f, -0.1f},
        {0f, 0.1f}, {0.66f, -0.1f}, {0f, -0.1f}
    };

    /**
     * Holds the same nine (along, across) rows as arrowDirs, with each along value a replaced by
     * roughly 1 − a. Drawn with its endpoints swapped, this keeps a shrinking arrow's head at the
     * original destination, so the arrow collapses into it. Rows come in three blades of (tip,
     * inner, back): blade 0 is the head, with row (1, 0) as the point. Blades 1 and 2 split the
     * shaft rectangle, which runs from 0 to 0.66 along and ±0.1 across.
     */
    private static final float[][] arrowDirsAlt = {
        {0.33f, 0.25f}, {0f, 0f}, {0.33f, -0.25f},
        {1f, 0.1f}, {0.33f, 0.1f}, {0.33f, -0.1f},
        {1f, 0.1f}, {0.33f, -0.1f}, {1f, -0.1f}
    };

    /**
     * Recoloured map image. loadMap rebuilds it whenever region colours may have changed.
     */
    private Image mapImage = null;
    private Image pointImage = null;
    private Image selectorImage = null;
    private Image lifeBarImage = null;
    private Image fightIcon = null;
    private Image kameraIcon = null;
    private Image rankIcon = null;
    private Image infoIcon = null;
    private Image ominIcon = null;
    private Image startButton = null;
    private Image mapButton = null;
    private Image hpIcon = null;
    private Image cursorImage = null;
    private Image soldierImage = null;
    private Image fightTab = null;
    private Image kameraTab = null;
    private Image rankTab = null;
    private Image infoTab = null;
    private Image exitTab = null;
    /**
     * Four cloud sprites, loaded from the names ch_0 to ch_3.
     */
    private Image[] cloudImages = new Image[4];

    /**
     * Per-level flag for the 82 levels: 0 not played, 1 won, 2 queued by unlockRegions for a
     * silent replay in paintContent. It is static, so reset clears it for every screen and save
     * writes all 82 bytes.
     */
    public static byte[] regionProgress = new byte[82]; // per-level progress flags

    // ======================================================================
    private void setRegionTitle(String title) {
        // Width is measured once here, so paintContent can centre or scroll the title without
        // measuring it each frame.
        titleWidth = Fonts.hudFont.stringWidth(title);
        regionTitle = title;
        // A title narrower than 150 pixels gets a negative scroll that centres it. Example: width
        // 90 gives titleScroll = -(60)/2 = -30, so drawing at 4 − titleScroll puts it at x 34.
        // Wider titles start at the left edge, and only those wider than 160 scroll.
        if (titleWidth < 150) {
            titleScroll = -(150 - titleWidth) / 2;
        } else {
            titleScroll = 0;
        }
    }


    /**
     * Starts from reset's opening map with the camera at the origin and all pan flags off.
     * Afterwards the message queue is null rather than the empty array reset left.
     */
    public WarMapScreen() {
        reset();
        resumed = false;
        cameraX = 0;
        cameraY = 0;
        panUp = false;
        panDown = false;
        panLeft = false;
        panRight = false;
        lastFrameTime = System.currentTimeMillis();
        messages = null;
        // The FrontEvents script receives this screen, so its scripted steps can work on the same
        // region, arrow and selectable tables.
        eventScript = new FrontEvents(this);
    }

    /**
     * Returns the map to its opening layout: a fixed starting slot for each of the 52 regions, no
     * open regions, arrows or messages, and all level progress cleared. currentRegion -1 makes the
     * next loadResources start the campaign. phase, variant, menuIndex and messageTypes are left
     * as they were.
     */
    public final void reset() {
        // Exactly 52 entries, one per region index. countRegions, loadMap and load all assume that
        // length.
        regionColorIndex = new byte[]{2, 2, 2, 18, 2, 2, 2, 2, 20, 14, 15, 16, 20, 2, 19, 19, 19, 19, 8, 7, 6, 6, 9, 20, 0, 0, 0, 0, 0, 12, 17, 1, 1, 1, 11, 10, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 3, 5, 5, 5, 5, 13};
        selectableRegions = new byte[0];
        selectableLevels = new byte[0];
        arrowFrom = new byte[0];
        arrowTo = new byte[0];
        arrowStates = new byte[0];
        messages = new String[0];
        statusText = " ";
        currentRegion = -1;
        selectedIndex = 0;
        finnishOffensive = false;
        greekOffensive = false;
        germanOffensive = false;
        italianOffensive = false;
        frenchOffensive = false;
        for (int i = 0; i < 82; i++) {
            regionProgress[i] = 0;
        }
    }

    /**
     * Opens a new campaign. It queues the intro as a type-12 message, so the intro becomes
     * statusText and the situation tab can show it again. Region 26 becomes the only open region,
     * with level 1.
     */
    private void startCampaign() {
        selectedIndex = 0;
        addMessage("W roku 2057 Europa stoi na kraw\u0119dzi wojny. Jeszcze 40 lat temu nikt by nie uwierzy\u0142 w taki przebieg wydarze\u0144. Przebiegunowanie pola ziemskiego, wybuchy wulkan\u00f3w i zwi\u0105zane z nimi wieloletnie zaciemnienia, wywo\u0142a\u0142y najwi\u0119ksze w historii za\u0142amanie rolnictwa oraz kryzys \u015bwiatowej gospodarki. Unosz\u0105cy si\u0119 py\u0142 wulkaniczny ograniczy\u0142 do zera mo\u017cliwo\u015b\u0107 latania i spodowoda\u0142 rozpad grobalnej wioski. \n \u015awiat sta\u0142 si\u0119 pod\u0142ym miejscem, w kt\u00f3rym rz\u0105dzi przemoc i wojskowe junty.\n Zostajesz wcielony do polskich wojsk pancernych. Jedynej formacji, kt\u00f3ra mo\u017ce zapewni\u0107 przetrwanie naszemu narodowi!\nUko\u0144cz szkolenie i zdob\u0105d\u017a stopie\u0144 szeregowego. ",
                (byte) 12);
        addSelectable(26, 1);
        // The map is repainted and phase 2 set directly, so the first screen skips the arrow
        // animation.
        loadMap();
        phase = 2;
        phaseTime = 0f;
        setRegionTitle("Szkolenie");
        battleResult = 0;
    }

    // ---- menu ----------------------------------------------------------
    private static boolean isMenuActive() {
        // States 2, 5 and 6 mean the menu panel is on screen. 4 is closed.
        if (menuState != 2 && menuState != 5 && menuState != 6) {
            return false;
        }
        return true;
    }

    /**
     * Moves the menu one tab to the right with wrap-around, opening it if it is closed. From state
     * 4 the start tab is the current mode menuIndex, so with menuIndex 1 the first press
     * highlights tab 2. State 5 holds the panel until the key is released.
     */
    private void advanceMenu() {
        if (menuState == 4) {
            menuSelection = menuIndex;
        }
        menuState = 5;
        menuSelection++;
        if (menuSelection > 4) {
            menuSelection = 0;
        }
    }

    private static void finishMenuTransition() {
        // On key release, a stepping state 5 becomes 2 and starts the 0.75 s countdown, after
        // which paintContent applies menuSelection. States 6 and 4 are left alone.
        if (menuState == 5) {
            menuState = 2;
            menuTimer = 0.75f;
        }
    }

    /**
     * Applies a menu tab. 2 opens the task dialog in mode 4. 3 shows statusText with pendingAction
     * 20, so its OK reopens the menu on tab 3. 4 asks for confirmation with pendingAction 17. 0
     * and 1 become the map mode.
     */
    private void onMenuAction(int command) {

        if (command == 2) {
            CampaignScreen.activeDialog.open(4, 0);
            CampaignScreen.hasDialog = true;
            TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
            return;
        }
        if (command == 3) {
            CampaignScreen.pendingAction = 20;
            TankGame.gameScreen.createDialogWithOptions(statusText, GameScreen.OK_OPTIONS);
            return;
        }
        if (command == 4) {
            CampaignScreen.pendingAction = 17;
            TankGame.gameScreen.createDialogWithOptions("Czy na pewno chcesz porzuci\u0107 rozgrywk\u0119 (stan gry zostanie zapisany)?", GameScreen.NO_YES);
            return;
        }
        menuIndex = (byte) command;
    }

    /**
     * Shows the menu in state 6, which paintContent never counts down. It stays open until a left
     * or right key moves it to state 5 or Fire applies it. A negative selection keeps the previous
     * tab.
     */
    public static void openMenu(int selection) {
        menuState = 6;
        menuTimer = 0.75f;
        if (selection >= 0) {
            menuSelection = selection;
        }
    }

    // Arrow drawing ---------------------------------------------------------


    private static void drawArrow(Graphics g, int x1, int y1, int x2, int y2,
            int color, float t, boolean retracting) {
        // Draws a three-triangle arrow from (x1, y1) towards (x2, y2); its size grows with t,
        // which is clamped to 0..1. All offsets are fractions of the segment length, so the arrow
        // scales with the distance between the two region markers.
        float tx, ty;
        float angle;
        int firstTipX = 0, firstTipY = 0, firstBackX = 0, firstBackY = 0;
        // Retracting arrows use the mirrored table, and drawRegionArrow also swaps their
        // endpoints, so the pair together keeps the head on the original destination.
        float[][] vecSet = retracting ? arrowDirsAlt : arrowDirs;
        if (t > 1f) {
            t = 1f;
        }
        if (t < 0f) {
            t = 0f;
        }
        // Segment length in pixels, used both to normalise the direction and to scale the base
        // offset and the arrow width.
        float len = (float) Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
        Vector2 shaft = new Vector2((x2 - x1) / len, (y2 - y1) / len);
        // Gets the direction angle from the unit vector. It uses arccos when |x| is the smaller
        // component and arcsin otherwise, and maps y < 0 to 2π − angle. If FrontEvents.arccos and
        // arcsin act as inverse cosine and sine, ty = cos(angle) and tx = sin(angle) give back the
        // unit x and y.
        if (Math.abs(shaft.x) < Math.abs(shaft.y)) {
            angle = FrontEvents.arccos(shaft.x);
        } else {
            angle = Math.abs(FrontEvents.arcsin(shaft.y));
            if (shaft.x < 0f) {
                angle = (float) (Math.PI - angle);
            }

        }
        if (shaft.y < 0f) {
            angle = (float) (2 * Math.PI - angle);
        }
        // Each table row (a, c) becomes the offset w·(a·ty + c·tx, a·tx − c·ty). a runs along the
        // shaft and c across it, which is why the y formulas subtract from base.
        tx = (float) Math.sin(angle);
        ty = (float) Math.cos(angle);
        g.setStrokeStyle(Graphics.SOLID);
        // the arrow starts 20% along the segment and spans up to 80% of it
        int baseX = x1 + (int) (len * 0.2 * (vecSet[1][0] * ty + vecSet[1][1] * tx));
        int baseY = y1 - (int) (len * 0.2 * (vecSet[1][0] * -tx + vecSet[1][1] * ty));
        // Width grows linearly with t; the easing curve is applied before the call, in
        // paintContent.
        float arrowWidth = len * t * 0.8f;

        // Worked example: (0,0) to (100,0) at t = 1, growing. base is (20,0) and width 80. Blade 0
        // gives (72,-20), (100,0) and (72,20): the head, with its point on the destination. Blades
        // 1 and 2 are the two halves of the shaft rectangle from x 20 to 72 at y ±8.
        for (int blade = 0; blade < 3; blade++) {
            int tipX = baseX + (int) (arrowWidth * (vecSet[blade * 3][0] * ty + vecSet[blade * 3][1] * tx));
            int tipY = baseY - (int) (arrowWidth * (vecSet[blade * 3][0] * -tx + vecSet[blade * 3][1] * ty));
            int inX = baseX + (int) (arrowWidth * (vecSet[blade * 3 + 1][0] * ty + vecSet[blade * 3 + 1][1] * tx));
            int inY = baseY - (int) (arrowWidth * (vecSet[blade * 3 + 1][0] * -tx + vecSet[blade * 3 + 1][1] * ty));
            int backX = baseX + (int) (arrowWidth * (vecSet[blade * 3 + 2][0] * ty + vecSet[blade * 3 + 2][1] * tx));
            int backY = baseY - (int) (arrowWidth * (vecSet[blade * 3 + 2][0] * -tx + vecSet[blade * 3 + 2][1] * ty));
            // Each triangle is filled in the arrow colour first, and its white outline edges are
            // drawn on top.
            g.setColor(color);
            g.fillTriangle(tipX, tipY, inX, inY, backX, backY);
            g.setColor(0xFFFFFFFF);
            // Only outer edges are stroked. Blade 0 draws both head sides. Blade 1 draws the upper
            // shaft side and its shoulder to the head's first corner. Blade 2 draws the lower
            // side, the tail end and the other shoulder. The diagonals inside the shaft are never
            // stroked. Blade 0's corners are stored because the later blades join to them.
            switch (blade) {
                case 0:
                    g.drawLine(tipX, tipY, inX, inY);
                    g.drawLine(inX, inY, backX, backY);
                    firstTipX = tipX;
                    firstTipY = tipY;
                    firstBackX = backX;
                    firstBackY = backY;
                    break;
                case 1:
                    g.drawLine(tipX, tipY, inX, inY);
                    g.drawLine(inX, inY, firstTipX, firstTipY);
                    break;
                case 2:
                    g.drawLine(inX, inY, backX, backY);
                    g.drawLine(backX, backY, tipX, tipY);
                    g.drawLine(inX, inY, firstBackX, firstBackY);
                    break;
                default:
                    break;

            }

        }
    }

    /**
     * Draws a region pair's arrow between Tables.X and Tables.Y of each region, offset by half the
     * point image. Callers pass retracting arrows with from and to swapped, so taking the colour
     * of to keeps every arrow coloured by its source region's current slot.
     */
    private void drawRegionArrow(Graphics g, int from, int to, float t, boolean retracting) {
        int color;
        if (retracting) {
            color = palette[regionColorIndex[to]];
        } else {
            color = palette[regionColorIndex[from]];
        }
        drawArrow(g, Tables.X[from] + pointImage.getWidth() / 2, Tables.Y[from] + pointImage.getHeight() / 2,
                Tables.X[to] + pointImage.getWidth() / 2, Tables.Y[to] + pointImage.getHeight() / 2,
                color, t, retracting);
    }

    /**
     * Loads the map, reads every pixel into an int array and drops the image reference, so the
     * image and the array need not both stay referenced. After recolouring it builds an opaque
     * image from the array.
     */
    private void loadMap() {
        try {
            mapImage = TankGame.loadImage("c_map");
            int mapW = mapImage.getWidth();
            int mapH = mapImage.getHeight();
            int[] pixels = new int[mapW * mapH];
            mapImage.getRGB(pixels, 0, mapW, 0, 0, mapW, mapH);
            mapImage = null;
            System.gc();
            for (int i = 0; i < pixels.length; i++) {
                // Quantises each channel to two bits. Example: R 200, G 100, B 30 gives 3·16 + 1·4
                // + 0 = 52. colorLookup then turns that value into a region index.
                byte idx = (byte) ((((pixels[i] & 16711680) >> 16) / 64 << 4) + (((pixels[i] & 65280) >> 8) / 64 << 2) + ((pixels[i] & 255) / 64));
                // The index is at most 63, so the lookup stays within the 64 entries. The
                // assignment inside the test replaces the colour value with the region index, and
                // -1 entries keep the pixel's original colour.
                if ((idx = colorLookup[idx]) >= 0 && idx < 52) {
                    pixels[i] = palette[regionColorIndex[idx]];
                }
            }
            mapImage = Image.createRGBImage(pixels, mapW, mapH, false);
            // Resets the frame clock so the time spent recolouring does not reach the next frame
            // as one large dt.
            lastFrameTime = System.currentTimeMillis();
        } catch (Throwable e) {
            // the map stays unrecoloured if it cannot be loaded
            if (mapImage == null) {
                // Reloads only when the failure came after the image reference was dropped. If
                // mapImage is still set, it already holds the original.
                mapImage = TankGame.loadImage("c_map");
            }
            return;
        }
    }


    /**
     * Removes region together with its paired level and keeps the order of the rest. If the region
     * is not listed, both arrays stay as they were, because the copies are adopted only after a
     * match. Example: [26, 27, 29] minus 27 copies 26 to slot 0, skips 27 and shifts 29 to slot 1.
     */
    public final void removeSelectable(int region) {
        if (selectableRegions.length <= 0) {
            return;
        }
        // A one-element list holding the region is emptied directly, without the copy loop.
        if (selectableRegions.length == 1 && selectableRegions[0] == region) {
            selectableRegions = new byte[0];
            selectableLevels = new byte[0];
            return;
        }
        byte[] tmpR = new byte[selectableRegions.length - 1];
        byte[] tmpL = new byte[selectableRegions.length - 1];
        boolean matched = false;
        for (int i = 0; i < selectableRegions.length; i++) {
            if (selectableRegions[i] == region) {
                matched = true;
                continue;
            }
            if (matched) {
                tmpR[i - 1] = selectableRegions[i];
                tmpL[i - 1] = selectableLevels[i];
                continue;
            }
            // Before any match, the last element has no slot in the shorter copies. If no match
            // follows, the copies are discarded anyway.
            if (i >= tmpR.length) {
                continue;
            }
            tmpR[i] = selectableRegions[i];
            tmpL[i] = selectableLevels[i];
        }
        if (matched) {
            selectableRegions = tmpR;
            selectableLevels = tmpL;
        }
    }

    /**
     * Opens region with the given level. If the region is already open, only its level is updated,
     * so each region appears once. New regions are appended at the end, so selectedIndex keeps
     * pointing at the same entry.
     */
    public final void addSelectable(int region, int level) {
        // check if it already exist
        for (int i = 0; i < selectableRegions.length; i++) {
            if (selectableRegions[i] == region) {
                if (selectableLevels[i] == level) {
                    return;
                }
                // Example: level 3 removes region 29 and adds it back with level 4; the update
                // here alone would leave the same result.
                selectableLevels[i] = (byte) level;
                return;
            }
        }

        byte[] tmpR = new byte[selectableRegions.length + 1];
        byte[] tmpL = new byte[selectableRegions.length + 1];
        for (int i = 0; i < selectableRegions.length; i++) {
            tmpR[i] = selectableRegions[i];
            tmpL[i] = selectableLevels[i];
        }
        tmpR[selectableRegions.length] = (byte) region;
        tmpL[selectableRegions.length] = (byte) level;
        selectableRegions = tmpR;
        selectableLevels = tmpL;
    }

    /**
     * Orders the open regions by their Tables.X value (byX) or Tables.Y value, using an exchange
     * sort that swaps the levels with the regions. It then finds the previously selected region
     * again so the selection follows it. With selectedIndex -1 nothing matches and it stays -1.
     */
    private void sortSelectable(boolean byX) {
        // Fewer than two entries need no sorting and have no selection to relocate.
        if (selectableRegions == null || selectableRegions.length < 2) {
            return;
        }
        byte selectedRegion = -1;
        if (selectedIndex >= 0) {
            selectedRegion = selectableRegions[selectedIndex];
        }
        if (byX) {
            for (int i = 0; i < selectableRegions.length - 1; i++) {
                for (int j = i + 1; j < selectableRegions.length; j++) {
                    if (Tables.X[selectableRegions[i]] > Tables.X[selectableRegions[j]]) {
                        byte t;
                        t = selectableRegions[i];
                        selectableRegions[i] = selectableRegions[j];
                        selectableRegions[j] = t;
                        t = selectableLevels[i];
                        selectableLevels[i] = selectableLevels[j];
                        selectableLevels[j] = t;
                    }
                }
            }
        } else {

            for (int i = 0; i < selectableRegions.length - 1; i++) {
                for (int j = i + 1; j < selectableRegions.length; j++) {
                    if (Tables.Y[selectableRegions[i]] > Tables.Y[selectableRegions[j]]) {
                        byte t;
                        t = selectableRegions[i];
                        selectableRegions[i] = selectableRegions[j];
                        selectableRegions[j] = t;
                        t = selectableLevels[i];
                        selectableLevels[i] = selectableLevels[j];
                        selectableLevels[j] = t;
                    }
                }
            }
        }
        for (int i = 0; i < selectableRegions.length; i++) {
            if (selectableRegions[i] == selectedRegion) {
                selectedIndex = i;
            }
        }
    }

    /**
     * Linear search the win script uses to see whether a related region is still open, which
     * decides which branch of a case runs.
     */
    private boolean containsRegion(int region) {
        for (int i = 0; i < selectableRegions.length; i++) {
            if (selectableRegions[i] == region) {
                return true;
            }
        }
        return false;
    }

    // Region queries --------------------------------------------------------

    public final int countRegions(int color) {
        // Counts how many of the 52 regions currently use palette slot color. Levels 78 to 80 open
        // level 81 only once slot 5 has no regions left.
        int count = 0;
        for (int i = 0; i < 52; i++) {
            if (regionColorIndex[i] == color) {
                count++;
            }
        }
        return count;
    }


    /**
     * Schedules the arrow from → to to retract: a growing (0) or fully drawn (2) arrow becomes 1.
     * Arrows already at 1 and free slots (3) are left alone, and every duplicate match is
     * switched. Because a state-1 arrow now exists, updatePhase will run phase 1.
     */
    public final void activateArrow(int from, int to) {
        for (int i = 0; i < arrowFrom.length; i++) {
            if ((arrowStates[i] == 2 || arrowStates[i] == 0) && arrowFrom[i] == from && arrowTo[i] == to) {
                arrowStates[i] = 1;
            }
        }
    }


    /**
     * Schedules every growing or drawn arrow to retract, clearing the whole front before the
     * level's new arrows are added.
     */
    private void activateArrows() {
        for (int i = 0; i < arrowFrom.length; i++) {
            if (!(arrowStates[i] == 2 || arrowStates[i] == 0)) {
                continue;
            }
            arrowStates[i] = 1;
        }

    }


    /**
     * Adds the arrow from → to in state 0, so the next phase 0 grows it. If the pair exists in a
     * used slot, a pending retraction (1) is cancelled back to 2, and states 0 and 2 are kept.
     * Otherwise the last free slot is reused, or the arrays grow by one. Example: states [2, 3, 1,
     * 3] put a new pair in slot 3.
     */
    public final void addArrow(int from, int to) {
        // check if it already exist
        int lastFree = -1;
        for (int i = 0; i < arrowFrom.length; i++) {
            // Free slots are never matched against the pair, so a retracted arrow is re-added as a
            // new, growing one.
            if (arrowStates[i] == 3) {
                lastFree = i;
                continue;
            }
            if (arrowFrom[i] == from && arrowTo[i] == to) {
                if (arrowStates[i] == 1) {
                    arrowStates[i] = 2;
                }
                return;
            }
        }
        if (lastFree == -1) {
            byte[] tmpReg1 = new byte[arrowFrom.length + 1];
            byte[] tmpReg2 = new byte[arrowFrom.length + 1];
            byte[] tmpSt = new byte[arrowFrom.length + 1];
            for (int i = 0; i < arrowFrom.length; i++) {
                tmpReg1[i] = arrowFrom[i];
                tmpReg2[i] = arrowTo[i];
                tmpSt[i] = arrowStates[i];
            }
            tmpReg1[arrowFrom.length] = (byte) from;
            tmpReg2[arrowFrom.length] = (byte) to;
            // A new arrow always starts in state 0, whether it is appended or placed in a reused
            // slot.
            tmpSt[arrowFrom.length] = 0;
            arrowFrom = tmpReg1;
            arrowTo = tmpReg2;
            arrowStates = tmpSt;
        } else {
            arrowFrom[lastFree] = (byte) from;
            arrowTo[lastFree] = (byte) to;
            arrowStates[lastFree] = 0;
        }

    }

    // Level name table (level id 0-81) --------------------------------------

    private static String levelName(int id) {
        // Level ids 0-81 map to display titles; any other id gives the literal "error". Some names
        // end in spaces, and those count toward titleWidth.
        switch (id) {
            case 0:
                return "Szkolenie";
            case 1:
                return "Szkolenie";
            case 2:
                return "Obrona granic";
            case 3:
                return "Kontratak";
            case 4:
                return "Najazd w\u0119gierski ";
            case 5:
                return "Kocio\u0142 w\u0119gierski ";
            case 6:
                return "Podbij Jugos\u0142awi\u0119 ";
            case 7:
                return "Wyzw\u00f3l Rumuni\u0119";
            case 8:
                return "Rosyjska nawa\u0142nica. ";
            case 9:
                return "Wyzwolenie Litwy ";
            case 10:
                return "Szybkie wyzwolenie \u0141otwy ";
            case 11:
                return "Szybkie wyzwolenie Estonii.  ";
            case 12:
                return "Bia\u0142oruska ziemia  ";
            case 13:
                return "Bia\u0142oruskie biedactwa. ";
            case 14:
                return "Po\u017ane wyzwolenie Estonii. ";
            case 15:
                return "P\u00f3\u017ane wyzwolenie \u0141otwy";
            case 16:
                return "Odci\u0119cie Rosji od ba\u0142tyku";
            case 17:
                return "Kolos na glinianych nogach";
            case 18:
                return "Przep\u0119d\u017a Rosjan";
            case 19:
                return "Wypowiedzenie wojny Finom";
            case 20:
                return "Bunt na wschodnim odcinku 1";
            case 21:
                return "Bunt na wschodnim odcinku 2";
            case 22:
                return "Odebranie Estonii fi\u0144skim buntownikom. ";
            case 23:
                return "Bunt na zachodnim odcinku 1 ";
            case 24:
                return "Bunt na zachodnim odcinku 2 ";
            case 25:
                return "Marsz na Helsinki. ";
            case 26:
                return "Wypowiedzenie wojny Grekom";
            case 27:
                return "Zd\u0142aw bunt w Rumunii";
            case 28:
                return "Zd\u0142aw bunt w Bu\u0142garii";
            case 29:
                return "Bunt w dawnej Jugos\u0142awii. ";
            case 30:
                return "Wyparcie buntownik\u00f3w z dawnej Jugos\u0142awi. ";
            case 31:
                return "Hellada";
            case 32:
                return "Odcinek Czeski frontu";
            case 33:
                return "Odcinek W\u0119gierski frontu";
            case 34:
                return "Marsz na Niemcy";
            case 35:
                return "Austriacka potyczka";
            case 36:
                return "Na ratunek Polsce Centralnej.";
            case 37:
                return "Wyparcie Niemc\u00f3w z Polski.";
            case 38:
                return "Szturm na Berlin";
            case 39:
                return "Zatrzyma\u0107 w\u0142oskie natarcie. ";
            case 40:
                return "Szybki kontratak";
            case 41:
                return "Wypedzenie W\u0142och\u00f3w z Niemiec.";
            case 42:
                return "Austiackie potyczki";
            case 43:
                return "Pogo\u0144 za w\u0142ochem.";
            case 44:
                return "W\u0142oskie umocnienia";
            case 45:
                return "Korsyka";
            case 46:
                return "Sardynia";
            case 47:
                return "Sycylia";
            case 48:
                return "W\u0142oska robota";
            case 49:
                return "Atak na Ukrain\u0119";
            case 50:
                return "Zaporo\u017ce";
            case 51:
                return "Szturm Kijowa";
            case 52:
                return "Bialoruskie kopalnie";
            case 53:
                return "Rosyjskie kopalnie 1";
            case 54:
                return "Rosyjskie kopalnie 2";
            case 55:
                return "Doniecki okreg przemys\u0142owy";
            case 56:
                return "Droga na Ural";
            case 57:
                return "Panowanie na wschodzie";
            case 58:
                return "Atak na Francje";
            case 59:
                return "Dania";
            case 60:
                return "Benelux";
            case 61:
                return "Francuska Bu\u0142garia";
            case 62:
                return "Francuska Grecja";
            case 63:
                return "Francuske Ba\u0142kany";
            case 64:
                return "Francuska Jugos\u0142awia";
            case 65:
                return "Francuskie W\u0119gry";
            case 66:
                return "Francuska Austria";
            case 67:
                return "Francuska Verona";
            case 68:
                return "Francuska Bolonia";
            case 69:
                return "Francuskie W\u0142ochy";
            case 70:
                return "Francuska Sycylia";
            case 71:
                return "Francuska Sardynia";
            case 72:
                return "Francuska Korsyka";
            case 73:
                return "Francuski klin ";
            case 74:
                return "Marsz na Pary\u017c";
            case 75:
                return "Centralna Francja";
            case 76:
                return "Francuzi przyparci do muru.";
            case 77:
                return "Wojna z hiszpani\u0105 ";
            case 78:
                return "P\u00f3\u0142nocna Hiszpania ";
            case 79:
                return "Centralna Hiszpania";
            case 80:
                return "Po\u0142udniowa Hiszpania";
            case 81:
                return "Finalne starcie ";
            default:
                return "error";
        }
    }

    /**
     * Chooses the next phase from the arrow states, in a fixed order. Any arrow at 1 runs the
     * retract animation first. Otherwise the map is recoloured, and any arrow at 0 runs the grow
     * animation. Only when neither exists does the map become interactive. A win's edits therefore
     * show as old arrows shrinking, then new colours, then new arrows growing.
     */
    private void updatePhase() {
        boolean anyActive = false;
        boolean anyPending = false;
        if (arrowFrom != null) {
            for (int i = 0; i < arrowFrom.length; i++) {
                if (arrowStates[i] == 1) {
                    anyActive = true;
                } else if (arrowStates[i] == 0) {
                    anyPending = true;
                }
            }
        }
        if (anyActive) {
            phase = 1;
            phaseTime = 0f;
            return;
        }
        // Recolouring happens here, after retraction and before growth, so the territory change
        // appears between the two animations. Coming from phase 0 the colours have already been
        // applied.
        if (phase == 2 || phase == 1) {
            loadMap();
        }
        if (anyPending) {
            phase = 0;
            phaseTime = 0f;
            return;
        }
        // Interactive phase: the camera centres on the selection and the title shows its level
        // name. The title is empty when selectedIndex is -1 or out of range.
        phase = 2;
        phaseTime = 0f;
        if (selectableRegions == null || selectableRegions.length <= selectedIndex || selectedIndex < 0) {
            setRegionTitle("");
        } else {
            clampCameraTo(selectedIndex, false);
            setRegionTitle(levelName(selectableLevels[selectedIndex]));
        }
    }

    /**
     * Appends a message; null or empty text is dropped. Type 12 keeps the real text in statusText
     * and queues the placeholder "Error". If several type-12 messages are queued before any is
     * shown, each of them displays the latest text.
     */
    public final void addMessage(String text, byte type) {
        if (text == null || text.equals("")) {
            return;
        }
        if (type == 12) {
            statusText = text;
            text = "Error";
        }
        // A null queue starts with new one-element arrays. Otherwise both arrays are copied one
        // slot longer, so messages and messageTypes always have the same length.
        if (messages == null) {
            messages = new String[]{text};
            messageTypes = new byte[]{type};
            return;
        }
        byte[] tmpType = new byte[messages.length + 1];
        String[] tmpMsg = new String[messages.length + 1];
        for (int i = 0; i < messages.length; i++) {
            tmpMsg[i] = messages[i];
            tmpType[i] = messageTypes[i];
        }
        tmpMsg[messages.length] = text;
        tmpType[messages.length] = type;
        messages = tmpMsg;
        messageTypes = tmpType;
    }

    /**
     * Drops the head message once its dialog has been answered. Removing the last message leaves
     * the queue null.
     */
    private void removeMessage() {
        if (messages == null) {
            return;
        }
        if (messages.length < 2) {
            messages = null;
            return;
        }
        String[] tmpMsg = new String[messages.length - 1];
        byte[] tmpType = new byte[messages.length - 1];
        for (int i = 1; i < messages.length; i++) {
            tmpMsg[i - 1] = messages[i];
            tmpType[i - 1] = messageTypes[i];
        }
        messages = tmpMsg;
        messageTypes = tmpType;
    }



    /**
     * Applies the result of a level. A loss above level 1 costs one Profile.ammoType, which
     * paintContent draws as hp icons. It then queues a training, survived or, with none left,
     * type-1 rescue message. A win marks the level done, runs its script of colour, selectable and
     * arrow changes plus FrontEvents, and saves. silent suppresses the random intel offers and
     * makes each capture check pass.
     */
    private void onLevelEnd(int level, boolean won, boolean silent) {
        if (!won) {
            if (level > 1 && !won) {
                Profile.ammoType--;
                TankGame.instance.saveSlot(0);
            }
            // Training levels 0 and 1 cost nothing on a loss and only queue a retry message.
            if (level <= 1) {
                addMessage("Posz\u0142o Ci fatalnie !!\nChcesz robi\u0107 za mi\u0119so armatnie ?\nB\u0105d\u017a wdzi\u0119czny losowi, \u017ce to tylko szkolenie. Na froncie ju\u017c dawno straci\u0142by\u015b \u017cycie. Wracaj na poligon i poka\u017c na co Ci\u0119 sta\u0107!!", (byte) 0);
                // Returns in the loss branch skip the slot-4 save at the end. Only the path with
                // no ammoType left reaches it.
                return;
            }
            if (Profile.ammoType > 0) {
                addMessage("Pora\u017cka !!! Ledwo uda\u0142o nam si\u0119 Ciebie odratowa\u0107 - Masz szcz\u0119\u015bcie, ale nie licz na nie bez ko\u0144ca.", (byte) 0);
                return;
            }
            addMessage("Pora\u017cka!!! Wpadasz w r\u0119ce nieprzyjaciela :( Twoje szanse na prze\u017cycie s\u0105 bardzo marne, jedyna szansa to wia\u0107 st\u0105d jak najszybciej. Czy mamy zorganizowa\u0107 Twoj\u0105 ucieczk\u0119? ", (byte) 1);
        } else {
            // The level is marked done before its script runs, even when a rank check below holds
            // the map back, so getRegionCompletion counts it.
            regionProgress[level] = 1;

            // The selection restarts at the first entry and all *Starts flags are cleared; the
            // case below may set its own flag again.
            selectedIndex = 0;
            finnishOffensiveStarts = false;
            greekOffensiveStarts = false;
            germanOffensiveStarts = false;
            italianOffensiveStarts = false;
            frenchOffensiveStarts = false;
            FrontEvents ev = eventScript;
            // Levels 1-7 and 77-81 are handled here. All other levels go to default, which runs a
            // nested switch for 8-18, a second one for 19-25, and then every FrontEvents apply
            // step.
            switch (level) {
                case 1:
                    // Training advances only once Profile.rank is above 0. Otherwise the level
                    // stays open with a message, and a later promotion replays it from
                    // onKeyAction.
                    if (Profile.rank > 0) {
                        ev.game.removeSelectable(26);
                        ev.game.addSelectable(27, 2);
                        // Retracts every arrow left from the previous stage before the level's new
                        // arrows are added.
                        ev.game.activateArrows();
                        ev.game.addArrow(29, 27);
                        ev.game.addArrow(33, 34);
                        ev.game.regionColorIndex[8] = 2;
                        ev.game.regionColorIndex[12] = 2;
                        ev.game.regionColorIndex[23] = 2;
                        ev.game.addMessage("Gratulacje !!!  \n W sam\u0105 por\u0119 ko\u0144czysz szkolenie. Ponownie zjednoczona Czechos\u0142owacja op\u0119tana bied\u0105 i g\u0142odem \u017c\u0105da dost\u0119pu do Ba\u0142tyku. Jej armia przekracza granice i uderza od po\u0142udnia. \nNiemiecka armia naciera na Austri\u0119, Europa patrzy bezczynnie.\n W\u0142adze w Mi\u0144sku pod naciskiem Moskwy ostatecznie wcielaj\u0105 w \u017cycie ZBiR (Zwi\u0105zek Bia\u0142orusi i Rosji) i dokonuj\u0105 zjednoczenia obu narod\u00f3w. \n\n Ruszasz na front. Od tego momentu zabawa si\u0119 sko\u0144czy\u0142a.\n Walczysz o przetrwanie !\nWyp\u0119d\u017a agresor\u00f3w z Polskiej ziemi i zaci\u0119t\u0105 walk\u0105 udowodnij m\u0119stwo polskiego \u017co\u0142nierza.    ",
                                (byte) 12);
                    } else {
                        ev.game.addMessage("To szkolenie posz\u0142o Ci nie\u017ale, ale wci\u0105\u017c nie uzyska\u0142e\u015b stopnia szeregowego.\nWracaj na poligon i poka\u017c prze\u0142o\u017conym na co Ci\u0119 sta\u0107!!",
                                (byte) 0);
                    }
                    break;
                case 2:
                    ev.game.removeSelectable(27);
                    ev.game.addSelectable(29, 3);
                    ev.game.activateArrows();
                    ev.game.addArrow(28, 29);
                    ev.game.addArrow(27, 29);
                    ev.game.regionColorIndex[34] = 1;
                    ev.game.addArrow(30, 29);
                    ev.game.addArrow(21, 30);
                    ev.game.addArrow(22, 19);
                    ev.game.addArrow(22, 20);
                    ev.game.addArrow(21, 18);
                    ev.game.addArrow(19, 18);
                    ev.game.addArrow(20, 19);
                    ev.game.addMessage("Uda\u0142o si\u0119 odeprze\u0107 Czechos\u0142owak\u00f3w.\nBa\u0142kany ogarn\u0105\u0142 sza\u0142 i wojenna po\u017coga.\nPrzejd\u017a do kontrataku i zlikwiduj czechos\u0142owackie zagro\u017cenie !", (byte) 12);
                    break;
                case 3:
                    ev.game.removeSelectable(29);
                    ev.game.addSelectable(29, 4);
                    ev.game.regionColorIndex[29] = 0;
                    ev.game.activateArrow(28, 29);
                    ev.game.activateArrow(27, 29);
                    ev.game.activateArrow(22, 20);
                    ev.game.activateArrow(19, 18);
                    ev.game.activateArrow(21, 30);
                    ev.game.addArrow(20, 19);
                    ev.game.addArrow(30, 21);
                    ev.game.addArrow(32, 35);
                    ev.game.addArrow(38, 36);
                    ev.game.addArrow(39, 37);
                    ev.game.addMessage("Uda\u0142o si\u0119 ! Czechos\u0142owacja jest Twoja. Sytuacj\u0119 pr\u00f3buj\u0105 wykorzysta\u0107 W\u0119grzy i oskrzydlaj\u0105 nasze wojska od po\u0142udnia. Jeste\u015b zmuszony broni\u0107 si\u0119 na lewej flance.\nNiemcy atakuja Dani\u0119, Francja wypowiada wojn\u0119 Niemcom, jednak nie podejmuje ataku. Rosjanie kieruj\u0105 uprzedaj\u0105cy atak na Estoni\u0119! Europ\u0119 ogarnia wojna totalna.     ", (byte) 12);
                    ev.game.addArrow(5, 9);
                    ev.game.regionColorIndex[18] = 6;
                    ev.game.regionColorIndex[20] = 9;
                    break;
                case 4:
                    ev.game.removeSelectable(29);
                    ev.game.addSelectable(30, 5);
                    ev.game.activateArrow(38, 36);
                    ev.game.activateArrow(39, 37);
                    ev.game.activateArrow(21, 18);
                    ev.game.addArrow(18, 30);
                    ev.game.addArrow(21, 30);
                    ev.game.activateArrow(30, 29);
                    ev.game.activateArrow(30, 21);
                    ev.game.addArrow(29, 30);
                    ev.game.addMessage("W\u0119grzy osaczeni z 2 stron. Jugos\u0142awia atakuje j\u0105 od po\u0142udnia, grozi wojn\u0105 i \u017c\u0105da od Polski wycofania si\u0119. Nie uginaj sie pod ich \u017c\u0105daniami. Niemcy podbi\u0142y Dani\u0119, sprzymierzy\u0142y si\u0119 z W\u0142ochami i razem atakuj\u0105 Francj\u0119.    ", (byte) 12);
                    ev.game.activateArrow(32, 35);
                    ev.game.regionColorIndex[35] = 1;
                    ev.game.addArrow(32, 36);
                    ev.game.addArrow(37, 36);
                    ev.game.addArrow(42, 46);
                    ev.game.addArrow(45, 46);
                    ev.game.regionColorIndex[9] = 2;
                    ev.game.activateArrow(5, 9);
                    ev.game.addArrow(9, 10);
                    ev.game.addArrow(8, 10);
                    ev.game.addArrow(23, 11);
                    break;
                case 5:
                    ev.game.removeSelectable(30);
                    ev.game.regionColorIndex[30] = 0;
                    ev.game.addSelectable(21, 6);
                    ev.game.addSelectable(18, 7);
                    ev.game.activateArrow(29, 30);
                    ev.game.activateArrow(21, 30);
                    ev.game.activateArrow(18, 30);
                    ev.game.addArrow(30, 21);
                    ev.game.addArrow(30, 18);
                    ev.game.activateArrow(37, 36);
                    ev.game.addArrow(41, 37);
                    ev.game.regionColorIndex[46] = 4;
                    ev.game.activateArrow(42, 46);
                    ev.game.activateArrow(45, 46);
                    ev.game.addMessage("Przej\u0105\u0142e\u015b inicjatyw\u0119 w tej wojnie. Podbi\u0142e\u015b W\u0119gry, a Jugos\u0142owia\u0144ska armia rozbita!\nTo twoja wielka zas\u0142uga dla Polski! Zadaj ostateczny cios, zwyci\u0119sko ko\u0144cz\u0105c t\u0119 wojn\u0119.   ", (byte) 12);
                    // On a real win, randomInt(2) stores variant 0 or 1, which decides whether
                    // level 6 or level 7 pays out. The type-3 message then becomes a yes/no dialog
                    // with pendingAction 18.
                    if (!silent) {
                        ev.game.variant = (byte) TankGame.randomInt(2);
                        ev.game.addMessage("Wywiad donosi o wa\u017cnej technologii znajduj\u0105cej sie na terenie Jugos\u0142owii. By j\u0105 przej\u0105\u0107 nale\u017cy szybko zaatakowa\u0107 odpowiedni region. Niestety nie wiemy kt\u00f3ry to region. Rosjanie oferuja pomoc wywiadowcz\u0105. Chcesz z niej skorzysta\u0107?", (byte) 3);
                    }
                    break;
                case 6:
                    ev.game.removeSelectable(21);
                    ev.game.regionColorIndex[21] = 0;
                    ev.game.addMessage("Jugos\u0142awia b\u0142aga o przebaczenie, Goran Bregovic komponuje specjalny hymn na Twoj\u0105 cze\u015b\u0107, a Marcel del Tito, potomek wielkiego rodu, sk\u0142ada Ci osobi\u015bcie ho\u0142d lenny.", (byte) 12);
                    ev.game.activateArrow(30, 21);
                    // Region 18 still open means this is the first of levels 6 and 7, so the
                    // payout check runs now. Otherwise both are done and the script opens region
                    // 24 with level 8.
                    if (ev.game.containsRegion(18)) {
                        ev.game.activateArrow(30, 18);
                        ev.game.addArrow(21, 18);
                        ev.game.regionColorIndex[36] = 1;
                        ev.game.activateArrow(32, 36);
                        ev.game.addArrow(36, 38);
                        ev.game.regionColorIndex[10] = 2;
                        ev.game.activateArrow(9, 10);
                        ev.game.activateArrow(8, 10);
                        ev.game.addArrow(10, 11);
                        ev.game.regionColorIndex[19] = 9;
                        ev.game.activateArrow(20, 19);
                        ev.game.activateArrow(22, 19);
                        // Pays out only if variant chose this level (0 here, 1 in level 7), or
                        // always in a silent replay. A player who already owns weapon 28 receives
                        // 50000 added to money instead.
                        if (ev.game.variant != 0 && !silent) {
                            ev.game.addMessage("Cenna technologia niestety wymkn\u0119\u0142a si\u0119 z twoich r\u0105k. ", (byte) 0);
                            break;
                        }
                        if (TankGame.profileData.findWeapon(28) >= 0) {
                            ev.game.addMessage("Gratulacje! Twoja szybka akcja zaowocowa\u0142a zdobyciem wielu cennych bada\u0144. Minister Wojny wynagrodzi\u0142 Twoje zdobycze promi\u0105:      50000z\u0142", (byte) 4);
                            TankGame.profileData.money += 50000L;
                            break;
                        }
                        ev.game.addMessage("Gratulacje! Twoja szybka akcja zaowocowa\u0142a zdobyciem zaawansowanego systemu obronnego.", (byte) 6);
                        TankGame.profileData.addWeapon(28, 1);
                        break;
                    }
                    ev.game.activateArrow(18, 21);
                    ev.game.regionColorIndex[11] = 2;
                    ev.game.activateArrow(10, 11);
                    ev.game.activateArrow(23, 11);
                    ev.game.addSelectable(24, 8);
                    ev.game.addArrow(11, 24);
                    ev.game.addArrow(23, 24);
                    ev.game.addArrow(12, 15);
                    ev.game.addArrow(13, 15);
                    ev.game.addMessage("Z twoj\u0105 pomoc\u0105 Polska umocni\u0142a swoj\u0105 pozycj\u0119 i przetrwa\u0142a na mapie Europy. Wiele narod\u00f3w nie mia\u0142o tyle szcz\u0119\u015bcia. Tymczasem wykorzystuj\u0105c Twoj\u0105 aktywno\u015b\u0107 na po\u0142udniu zdradziecki atak od ty\u0142u przypuszczaj\u0105 Rosjanie. Zniszcz z\u0142o w zarodku! ", (byte) 0);
                    break;
                case 7:
                    ev.game.removeSelectable(18);
                    ev.game.regionColorIndex[18] = 0;
                    ev.game.activateArrow(30, 18);
                    ev.game.addMessage("Z pocz\u0105tku nieufnie przekraczasz granic\u0119, gdy ludno\u015b\u0107 rumu\u0144ska wr\u0119cza Ci czarn\u0105 polewk\u0119 na powitanie. Po chwili jednak drobna r\u00f3\u017cnica kulturowa zostaje wyja\u015bniona. W Transylwanii to dow\u00f3d najwy\u017cszego uznania!", (byte) 12);
                    if (ev.game.containsRegion(21)) {
                        ev.game.activateArrow(30, 21);
                        ev.game.addArrow(18, 21);
                        ev.game.regionColorIndex[36] = 1;
                        ev.game.activateArrow(32, 36);
                        ev.game.addArrow(36, 38);
                        ev.game.regionColorIndex[10] = 2;
                        ev.game.activateArrow(9, 10);
                        ev.game.activateArrow(8, 10);
                        ev.game.addArrow(10, 11);
                        ev.game.regionColorIndex[19] = 9;
                        ev.game.activateArrow(20, 19);
                        ev.game.activateArrow(22, 19);
                        if (ev.game.variant != 1 && !silent) {
                            ev.game.addMessage("Cenna technologia niestety wymkn\u0119\u0142a si\u0119 z twoich r\u0105k. ", (byte) 0);
                            break;
                        }
                        if (TankGame.profileData.findWeapon(28) >= 0) {
                            ev.game.addMessage("Gratulacje! Twoja szybka akcja zaowocowa\u0142a zdobyciem wielu cennych bada\u0144. Minister Wojny wynagrodzi\u0142 Twoje zdobycze promi\u0105:      50000z\u0142", (byte) 4);
                            TankGame.profileData.money += 50000L;
                            break;
                        }
                        ev.game.addMessage("Gratulacje! Twoja szybka akcja zaowocowa\u0142a zdobyciem zaawansowanego systemu obronnego.", (byte) 6);
                        TankGame.profileData.addWeapon(28, 1);
                        break;
                    }
                    ev.game.activateArrow(21, 18);
                    ev.game.regionColorIndex[11] = 2;
                    ev.game.activateArrow(10, 11);
                    ev.game.activateArrow(23, 11);
                    ev.game.addSelectable(24, 8);
                    ev.game.addArrow(11, 24);
                    ev.game.addArrow(23, 24);
                    ev.game.addArrow(12, 15);
                    ev.game.addArrow(13, 15);
                    ev.game.addMessage("Z twoj\u0105 pomoc\u0105 Polska umocni\u0142a swoj\u0105 pozycj\u0119 i przetrwa\u0142a na mapie Europy. Wiele narod\u00f3w nie mia\u0142o tyle szcz\u0119\u015bcia. Tymczasem wykorzystuj\u0105c Twoj\u0105 aktywno\u015b\u0107 na po\u0142udniu zdradziecki atak od ty\u0142u przypuszczaj\u0105 Rosjanie. Zniszcz z\u0142o w zarodku! ", (byte) 0);
                    ev.game.addMessage("Rosja wypowiada wojn\u0119 i uderza od po\u0142udnia. Ukraina znalaz\u0142a si\u0119 w podobnej sytuacji. Rosja to pot\u0119\u017cne mocarswtwo, posiada liczb\u0105, cho\u0107 kiepsko wyszkolon\u0105 armi\u0119. Odeprzyj ich atak i zdob\u0105d\u017a rang\u0119 Sier\u017canta (bez niej nie p\u00f3jdziesz dalej!) ", (byte) 0);
                    break;
                case 77:
                    // Level 77 needs rank 13. Below it the region stays open and only a message is
                    // queued.
                    if (Profile.rank < 13) {
                        ev.game.addMessage("Bitw\u0119 wygrywasz, lecz Hiszpania b\u0142yskawicznie dostarczy\u0142a nowej krwi na front. Z ich duchem walki wygra tylko Genera\u0142 Brygady. Bierz si\u0119 do roboty i wykonaj stosowane zadania! ", (byte) 0);
                        break;
                    }
                    ev.game.regionColorIndex[47] = 0;
                    ev.game.removeSelectable(47);
                    ev.game.addMessage("Zaniepokojeni sytuacj\u0105 podgraniczn\u0105 Hiszpanie zacz\u0119li panicznie gromadzi\u0107 swoje wojska. Nie mog\u0142e\u015b pozwoli\u0107 na pr\u00f3by poszerzenia hiszpa\u0144skich wp\u0142yw\u00f3w - zaatakowa\u0142e\u015b pierwszy. To by\u0142 dobry pomys\u0142, aczkolwiek przeprawa przez Pireneje by\u0142a bardzo, bardzo ci\u0119\u017cka. ", (byte) 12);
                    ev.game.activateArrow(40, 47);
                    // Regions 48, 49 and 50 open together with levels 78, 79 and 80, each with its
                    // own arrow from region 47.
                    ev.game.addSelectable(48, 78);
                    ev.game.addArrow(47, 48);
                    ev.game.addSelectable(49, 79);
                    ev.game.addArrow(47, 49);
                    ev.game.addSelectable(50, 80);
                    ev.game.addArrow(47, 50);
                    break;
                case 78:
                    ev.game.regionColorIndex[48] = 0;
                    ev.game.removeSelectable(48);
                    ev.game.addMessage("Hiszpanie nie poddaj\u0105 si\u0119, ci\u0105gle wszczynane bunty na granicy polsko-hiszpa\u0144skiej, ci\u0105gle szczucie Polak\u00f3w bykami, wbijane szpady pod \u017cebro. Nie wolno Ci by\u0142o tego tak zostawi\u0107. Czy teraz si\u0119 uspokoj\u0105?", (byte) 12);
                    ev.game.activateArrow(47, 48);
                    // Level 81 opens only after no region in palette slot 5 remains, so whichever
                    // of levels 78-80 finishes last opens it.
                    if (ev.game.countRegions(5) == 0) {
                        ev.game.addSelectable(51, 81);
                        ev.game.addArrow(49, 51);
                    }
                    break;
                case 79:
                    ev.game.regionColorIndex[49] = 0;
                    ev.game.removeSelectable(49);
                    ev.game.addMessage("To musia\u0142o pr\u0119dzej czy p\u00f3\u017aniej si\u0119 sta\u0107. Centralna Hiszpania zosta\u0142a opanowa przez \u017c\u0105dne s\u0142awy wojska polskie. Kr\u00f3l Hiszpanii ratuje si\u0119 ucieczk\u0105 w nieznane miejsce. Na ca\u0142ym okupowany terenie trwa odbudowa ko\u015bcio\u0142\u00f3w i masowe stawianie krzy\u017cy. ", (byte) 12);
                    ev.game.activateArrow(47, 49);
                    if (ev.game.countRegions(5) == 0) {
                        ev.game.addSelectable(51, 81);
                        ev.game.addArrow(49, 51);
                    }
                    break;
                case 80:
                    ev.game.regionColorIndex[50] = 0;
                    ev.game.removeSelectable(50);
                    ev.game.addMessage("To wielki dzien dla polskiej... pi\u0142ki! Od dzisiaj wszystkie mecze reprezentacji Polski rozgrywane b\u0119da na Camp Nou.  ", (byte) 12);
                    ev.game.activateArrow(47, 50);
                    if (ev.game.countRegions(5) == 0) {
                        ev.game.addSelectable(51, 81);
                        ev.game.addArrow(49, 51);
                    }
                    break;
                case 81:
                    ev.game.regionColorIndex[51] = 0;
                    ev.game.removeSelectable(51);
                    ev.game.addMessage("Gratulacje! Po 200 latach zabor\u00f3w, 4 rozbiorach, 7 potopach, 300 innych kl\u0119skach narodowych, po wiekach ciemi\u0119gi, niedostatku, niedocenienia... dzi\u0119ki Tobie - Polska wraca na aren\u0119 mi\u0119dzynarodow\u0105 w zas\u0142u\u017conej krasie i chwale. Rz\u0105dzisz ca\u0142\u0105 Europ\u0105, Mazurek D\u0105browskiego rozbrzmiewa od pla\u017c Normandii po uralskie \u015bnie\u017cne czapy. Co nast\u0119pne? Na co si\u0119 zdecydujesz?... Z rezerwatu Apacz\u00f3w dochodzi do Ciebie coraz wi\u0119cej b\u0142agalnych list\u00f3w... ", (byte) 12);
                    ev.game.activateArrow(49, 51);
                    // campaignsCompleted counts finished campaigns. The first finish queues a
                    // type-5 message whose OK restarts the map via pendingAction 99. The second
                    // and third raise the rank once each, to at most 14 and 15, with a type-5
                    // message only when that rank is reached. Later finishes queue a type-5
                    // message too.
                    if (++Profile.campaignsCompleted == 1) {
                        ev.game.addMessage("Gratulacje. Kampania uko\u0144czona, Europa le\u017cy u Twoich st\u00f3p. Przebieg podboj\u00f3w zostanie cofni\u0119ty i mo\u017cesz rozpocz\u0105\u0107 przygod\u0119 od pocz\u0105tku. Zachowasz zdobyte tytu\u0142y, bronie i pieni\u0119dze. Poziom trudno\u015bci przy kolejnym przej\u015bciu zostanie nieznacznie zwi\u0119kszony. ", (byte) 5);
                        break;
                    }
                    if (Profile.campaignsCompleted == 2 && Profile.rank < 14) {
                        Profile.advanceRank();
                        if (Profile.rank == 14) {
                            ev.game.addMessage("Gratulacje. Ko\u0144czysz kamapni\u0119 2 razy! Twoja s\u0142awa jest tak wielka, \u017ce uznano Ci\u0119 za namiestnika Boga i odznaczono tytu\u0142em Imperatora.  ", (byte) 5);
                            break;
                        }

                    } else if (Profile.campaignsCompleted == 3 && Profile.rank < 15) {
                        Profile.advanceRank();
                        if (Profile.rank == 15) {
                            ev.game.addMessage("Gratulacje. Ko\u0144czysz kamapni\u0119 3 razy! Twoja s\u0142awa ponownie wzros\u0142a. Uzyska\u0142e\u015b tytu\u0142 Wielkiego Imperatora.", (byte) 5);
                            break;
                        }

                    } else if (Profile.campaignsCompleted > 3) {
                        ev.game.addMessage("Gratulacje. Ko\u0144czysz kamapni\u0119 kolejny raz! Twoja zas\u0142ugi i s\u0142awa s\u0105 tak wielkie, \u017ce takich 10 jak Ty jeden to nie ma ani jednego!", (byte) 5);
                    }

                    break;
                default:
                    switch (level) {
                        case 8:
                            // Rank 3 gate, handled like the gates for levels 1 and 77: the map
                            // stays as it is and only a message is queued.
                            if (Profile.rank < 3) {
                                ev.game.addMessage("Bitw\u0119 wygrywasz, jednak Rosjanie odpowiedzieli szybkim kontratakiem. Z\u0142am ich ducha walki, aby tego dokona\u0107 musisz si\u0119 wykaza\u0107 i zdoby\u0107 rang\u0119 sier\u017canta.", (byte) 0);
                                break;
                            }
                            ev.game.removeSelectable(24);
                            ev.game.activateArrow(11, 24);
                            ev.game.activateArrow(23, 24);
                            ev.game.addArrow(24, 11);
                            ev.game.addArrow(24, 23);
                            ev.game.addSelectable(11, 9);
                            ev.game.addSelectable(23, 12);
                            ev.game.regionColorIndex[15] = 2;
                            ev.game.activateArrow(12, 15);
                            ev.game.activateArrow(13, 15);
                            ev.game.addArrow(12, 23);
                            ev.game.addArrow(17, 15);
                            ev.game.addArrow(14, 15);
                            ev.game.addMessage("W b\u0142yskotliwy spos\u00f3b, por\u00f3wnywalny tylko z bitw\u0105 w 1920 roku, odpierasz rosyjsk\u0105 nawa\u0142nic\u0119. Kuj \u017celazo p\u00f3ki gor\u0105ce! Czas odbudowa\u0107 Rzeczypospolit\u0105 Obojga Narod\u00f3w. ", (byte) 12);
                            break;
                        case 9:
                            ev.game.regionColorIndex[11] = 0;
                            ev.game.removeSelectable(11);
                            ev.game.activateArrow(24, 11);
                            ev.game.addMessage("Litwini z rado\u015bcia witaj\u0105 Polskiego wyzwoliciela. Z Ostrej Bramy p\u0142yn\u0105 \u0142zy szcz\u0119\u015bcia. Na Tw\u00f3j ratunek czekaj\u0105 kolejny s\u0142owia\u0144scy wsp\u00f3\u0142bracia.  ", (byte) 12);
                            // If region 8 is not yet taken, level 10 opens next. Otherwise level 9
                            // checks whether regions 11, 10, 9, 5 and 4 are all in slot 0, and if
                            // so opens level 18 on region 0.
                            if (ev.game.regionColorIndex[8] != 0) {
                                ev.game.addSelectable(10, 10);
                                ev.game.addArrow(11, 10);
                                break;
                            }
                            if (ev.game.regionColorIndex[11] == 0 && ev.game.regionColorIndex[10] == 0 && ev.game.regionColorIndex[9] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addSelectable(0, 18);
                                ev.game.addArrow(4, 0);
                            }
                            break;
                        case 10:
                            ev.game.regionColorIndex[10] = 0;
                            ev.game.removeSelectable(10);
                            ev.game.activateArrow(11, 10);
                            ev.game.addMessage("\u0141otysze nareszcie doczekali si\u0119 wyzwolenia. Ten dzie\u0144 sta\u0142 sie nowym \u015bwi\u0119tem pa\u0144stwowym. Wolna \u0142otewska ziema otwiera Ci drog\u0119 do Tallina. ", (byte) 12);
                            if (ev.game.regionColorIndex[8] != 0) {
                                ev.game.addSelectable(9, 11);
                                ev.game.addArrow(10, 9);
                            }
                            break;
                        case 11:
                            ev.game.regionColorIndex[9] = 0;
                            ev.game.removeSelectable(9);
                            ev.game.activateArrow(10, 9);
                            ev.game.addMessage("Wyzwalaj\u0105c Estoni\u0119 odepchn\u0105\u0142e\u015b Rosjan od Ba\u0142tyku. Pa\u0144stwa nadba\u0142tyckie w referendach wyrazi\u0142y ch\u0119\u0107 w\u0142\u0105czenia do Polski. ", (byte) 12);
                            break;
                        case 12:
                            ev.game.regionColorIndex[23] = 0;
                            ev.game.removeSelectable(23);
                            ev.game.activateArrow(24, 23);
                            ev.game.activateArrow(12, 23);
                            ev.game.addMessage("Twoje spektakularne zwyci\u0119stwo z Rosj\u0105 wlewa now\u0105 nadziej\u0119 w serca Bia\u0142orusin\u00f3w i Fin\u00f3w, kt\u00f3rzy staraj\u0105 si\u0119 odzyska\u0107 swoje terytoria. Tymczasem Ty musisz zd\u0105\u017cy\u0107 przed srog\u0105 rosyjsk\u0105 zim\u0105 i raz na zawsze zneutralizowa\u0107 czerwone zagro\u017cenie.   ", (byte) 12);
                            ev.game.addArrow(23, 8);
                            ev.game.addSelectable(8, 13);
                            ev.game.regionColorIndex[15] = 19;
                            ev.game.activateArrow(17, 15);
                            ev.game.activateArrow(14, 15);
                            ev.game.addArrow(15, 12);
                            ev.game.addArrow(14, 13);
                            ev.game.addArrow(3, 2);
                            break;
                        case 13: {
                            ev.game.regionColorIndex[8] = 0;
                            ev.game.removeSelectable(8);
                            ev.game.activateArrow(23, 8);
                            ev.game.addMessage("Przepi\u0119knie p\u0142on\u0105 przedmie\u015bcia Moskwy, przepi\u0119kny jest zapach napalmu o poranku. Przed Tob\u0105 jeszcze tylko kilka starannych chirugicznych ci\u0119\u0107 i rosyjski nied\u017awied\u017a runie w przepa\u015b\u0107.   ", (byte) 12);
                            ev.game.removeSelectable(10);
                            ev.game.removeSelectable(9);
                            ev.game.activateArrow(11, 10);
                            ev.game.activateArrow(10, 9);
                            // number of candidate regions for the fleeing designer
                            int candidates = 2;
                            // candidates starts at 2 and adds one for each of regions 9 and 10 not
                            // in slot 0. variant = randomInt(candidates) then picks among 2 to 4
                            // values. Levels 17, 16, 14 and 15 compare it with 0, 1, 2 and 3.
                            if (ev.game.regionColorIndex[9] != 0) {
                                candidates++;
                                ev.game.addSelectable(9, 14);
                                ev.game.addArrow(8, 9);
                            }
                            if (ev.game.regionColorIndex[10] != 0) {
                                candidates++;
                                ev.game.addSelectable(10, 15);
                                ev.game.addArrow(8, 10);
                            }
                            ev.game.addSelectable(5, 16);
                            ev.game.addArrow(8, 5);
                            ev.game.addSelectable(4, 17);
                            ev.game.addArrow(8, 4);
                            if (!silent) {
                                // Drawn only on a real win; silent replays keep the previous
                                // variant.
                                ev.game.variant = (byte) TankGame.randomInt(candidates);
                                ev.game.addMessage("Wywiad donosi o rosyjskiem konstruktorze, kt\u00f3remu niestety uda\u0142o si\u0119 zwia\u0107. Natychmiastowe przej\u0119cie w\u0142a\u015bciwego regionu pozwoli go schwyta\u0107. Zg\u0142osi\u0142 sie informator oferuj\u0105cy swoj\u0105 pomoc w odnalezieniu go. Chcesz go wys\u0142ucha\u0107?", (byte) 3);
                            }
                            // Regions 12 and 13 change slot and arrows from 15 and 14 retract at
                            // the same time as the offer, whether or not it was made.
                            ev.game.regionColorIndex[12] = 19;
                            ev.game.regionColorIndex[13] = 19;
                            ev.game.activateArrow(15, 12);
                            ev.game.activateArrow(14, 13);
                            ev.game.addArrow(12, 7);
                            ev.game.addArrow(13, 6);
                            ev.game.regionColorIndex[2] = 18;
                            ev.game.activateArrow(3, 2);
                            break;
                        }
                        case 14:
                            ev.game.regionColorIndex[9] = 0;
                            ev.game.removeSelectable(9);
                            ev.game.activateArrow(8, 9);
                            ev.game.addMessage("Esto\u0144czycy d\u0142ugo czekali na swoje wyzwolenie, ale warto by\u0142o czeka\u0107.  ", (byte) 12);
                            // The capture check runs only for the first of levels 14-17 to be won;
                            // after that none of them pays out.
                            if (regionProgress[15] == 0 && regionProgress[16] == 0 && regionProgress[17] == 0) {
                                if (ev.game.variant != 2 && !silent) {
                                    ev.game.addMessage("Niestety, wywiad donosi, \u017ce poszukiwany naukowiec wymkn\u0105\u0142 si\u0119 z Twoich r\u0105k. ", (byte) 0);
                                } else if (TankGame.profileData.findWeapon(26) >= 0) {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b poszukiwanego konstruktora, bedzie nieoceniony w badaniach nad dalszym ulepszaniem naszych czo\u0142g\u00f3w. Minister Wojny wynagrodzi\u0142 Twoje zdobycze premi\u0105:  75000z\u0142", (byte) 4);
                                    TankGame.profileData.money += 75000L;
                                } else {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b konstruktora, kt\u00f3ry w zamian za twoj\u0105 \u0142\u0105sk\u0119 ulepszy\u0142 tw\u00f3j czo\u0142g.", (byte) 7);
                                    TankGame.profileData.addWeapon(26, 1);
                                }
                            }
                            if (ev.game.regionColorIndex[11] == 0 && ev.game.regionColorIndex[10] == 0 && ev.game.regionColorIndex[9] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addSelectable(0, 18);
                                ev.game.addArrow(4, 0);
                            }
                            break;
                        case 15:
                            ev.game.regionColorIndex[10] = 0;
                            ev.game.removeSelectable(10);
                            ev.game.activateArrow(8, 10);
                            ev.game.addMessage("\u0141otysze nareszcie doczekali si\u0119 wyzwolenia. Ten dzie\u0144 sta\u0142 sie nowym \u015bwi\u0119tem pa\u0144stwowym. W akcie \u0142aski zmieniasz im nazw\u0119 stolicy z Rygi na KochamPolsk\u0119.  ", (byte) 12);
                            if (regionProgress[14] == 0 && regionProgress[16] == 0 && regionProgress[17] == 0) {
                                if (ev.game.variant != 3 && !silent) {
                                    ev.game.addMessage("Niestety, wywiad donosi, \u017ce poszukiwany naukowiec wymkn\u0105\u0142 si\u0119 z Twoich r\u0105k. ", (byte) 0);
                                } else if (TankGame.profileData.findWeapon(26) >= 0) {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b poszukiwanego konstruktora, bedzie nieoceniony w badaniach nad dalszym ulepszaniem naszych czo\u0142g\u00f3w. Minister Wojny wynagrodzi\u0142 Twoje zdobycze premi\u0105:  75000z\u0142", (byte) 4);
                                    TankGame.profileData.money += 75000L;
                                } else {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b konstruktora, kt\u00f3ry w zamian za twoj\u0105 \u0142\u0105sk\u0119 ulepszy\u0142 tw\u00f3j czo\u0142g.", (byte) 7);
                                    TankGame.profileData.addWeapon(26, 1);
                                }
                            }
                            if (ev.game.regionColorIndex[11] == 0 && ev.game.regionColorIndex[10] == 0 && ev.game.regionColorIndex[9] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addSelectable(0, 18);
                                ev.game.addArrow(4, 0);
                            }
                            break;
                        case 16:
                            ev.game.regionColorIndex[5] = 0;
                            ev.game.removeSelectable(5);
                            ev.game.activateArrow(8, 5);
                            ev.game.addMessage("Uda\u0142o Ci si\u0119 odci\u0105\u0107 Rosjan od Ba\u0142tyku. Nareszcie po\u0142\u00f3w dorsza mo\u017ce odbywa\u0107 si\u0119 bez zak\u0142\u00f3ce\u0144. ", (byte) 12);
                            if (regionProgress[14] == 0 && regionProgress[15] == 0 && regionProgress[17] == 0) {
                                if (ev.game.variant != 1 && !silent) {
                                    ev.game.addMessage("Niestety, wywiad donosi, \u017ce poszukiwany naukowiec wymkn\u0105\u0142 si\u0119 z Twoich r\u0105k. ", (byte) 0);
                                } else if (TankGame.profileData.findWeapon(26) >= 0) {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b poszukiwanego konstruktora, bedzie nieoceniony w badaniach nad dalszym ulepszaniem naszych czo\u0142g\u00f3w. Minister Wojny wynagrodzi\u0142 Twoje zdobycze premi\u0105:  75000z\u0142", (byte) 4);
                                    TankGame.profileData.money += 75000L;
                                } else {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b konstruktora, kt\u00f3ry w zamian za twoj\u0105 \u0142\u0105sk\u0119 ulepszy\u0142 tw\u00f3j czo\u0142g.", (byte) 7);
                                    TankGame.profileData.addWeapon(26, 1);
                                }
                            }
                            // Which front follows level 16 depends on whether region 4 has already
                            // been taken. Level 17 makes the mirrored check on region 5.
                            if (ev.game.regionColorIndex[4] == 0) {
                                ev.game.regionColorIndex[1] = 19;
                                ev.game.activateArrow(6, 1);
                            } else {
                                ev.game.regionColorIndex[7] = 19;
                                ev.game.regionColorIndex[6] = 19;
                                ev.game.activateArrow(12, 7);
                                ev.game.activateArrow(13, 6);
                                ev.game.addArrow(6, 1);
                            }
                            if (ev.game.regionColorIndex[11] == 0 && ev.game.regionColorIndex[10] == 0 && ev.game.regionColorIndex[9] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addSelectable(0, 18);
                                ev.game.addArrow(4, 0);
                            }
                            break;
                        case 17:
                            ev.game.regionColorIndex[4] = 0;
                            ev.game.removeSelectable(4);
                            ev.game.activateArrow(8, 4);
                            ev.game.addMessage("Rosjanie w rozsypce i odwrocie. To twoja zas\u0142uga! Tymczasem Niemcy pr\u00f3buj\u0105 w zdradziecki spos\u00f3b szykuj\u0105 si\u0119 by odzyska\u0107 Ziemie Odzyskane, a Francuzi przypuszczaj\u0105 kontratak serem w kierunku makaronu. ", (byte) 12);
                            ev.game.activateArrow(36, 38);
                            ev.game.regionColorIndex[38] = 1;
                            ev.game.addArrow(35, 31);
                            ev.game.addArrow(32, 33);
                            ev.game.activateArrow(39, 37);
                            ev.game.activateArrow(40, 37);
                            ev.game.activateArrow(41, 37);
                            ev.game.addArrow(37, 41);
                            if (regionProgress[14] == 0 && regionProgress[15] == 0 && regionProgress[16] == 0) {
                                if (ev.game.variant != 0 && !silent) {
                                    ev.game.addMessage("Niestety, wywiad donosi, \u017ce poszukiwany naukowiec wymkn\u0105\u0142 si\u0119 z Twoich r\u0105k. ", (byte) 0);
                                } else if (TankGame.profileData.findWeapon(26) >= 0) {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b poszukiwanego konstruktora, bedzie nieoceniony w badaniach nad dalszym ulepszaniem naszych czo\u0142g\u00f3w. Minister Wojny wynagrodzi\u0142 Twoje zdobycze premi\u0105:  75000z\u0142", (byte) 4);
                                    TankGame.profileData.money += 75000L;
                                } else {
                                    ev.game.addMessage("Gratulacje. Schwyta\u0142e\u015b konstruktora, kt\u00f3ry w zamian za twoj\u0105 \u0142\u0105sk\u0119 ulepszy\u0142 tw\u00f3j czo\u0142g.", (byte) 7);
                                    TankGame.profileData.addWeapon(26, 1);
                                }
                            }
                            if (ev.game.regionColorIndex[5] == 0) {
                                ev.game.regionColorIndex[1] = 19;
                                ev.game.activateArrow(6, 1);
                            } else {
                                ev.game.regionColorIndex[7] = 19;
                                ev.game.regionColorIndex[6] = 19;
                                ev.game.activateArrow(12, 7);
                                ev.game.activateArrow(13, 6);
                                ev.game.addArrow(6, 1);
                            }
                            if (ev.game.regionColorIndex[11] == 0 && ev.game.regionColorIndex[10] == 0 && ev.game.regionColorIndex[9] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addSelectable(0, 18);
                                ev.game.addArrow(4, 0);
                            }
                            break;
                        case 18:
                            // Rank 6 gate: below it only a message is queued and the region stays
                            // open.
                            if (Profile.rank < 6) {
                                ev.game.addMessage("Bitw\u0119 wygrywasz, jednak rosyjska partyzantka przy silnym wsparciu lokalnej ludno\u015bci szybko odbudowa\u0142a swoje zdolno\u015bci militarne! Aby z\u0142ama\u0107 ducha walki musisz wykona\u0107 zadania na stopie\u0144 Starszego Chor\u0105\u017cego.", (byte) 0);
                                break;
                            }
                            ev.game.regionColorIndex[0] = 0;
                            ev.game.removeSelectable(0);
                            ev.game.activateArrow(4, 0);
                            ev.game.addMessage("Tw\u00f3j sukces na wschodzie jest bezapelacyjny, ale tymczasem na zachodzie sprawdzaj\u0105 si\u0119 Twoje najgorsze przeczucia. Niemcy \u017c\u0105daj\u0105 od Ciebie Lebensraumu. Nie masz poj\u0119cia co to jest i nie zamierzasz im tego dawa\u0107!   ", (byte) 12);
                            ev.game.addArrow(33, 29);
                            ev.game.addArrow(34, 30);
                            ev.game.addSelectable(29, 32);
                            ev.game.addSelectable(30, 33);
                            ev.game.activateArrow(35, 31);
                            ev.game.activateArrow(32, 33);
                            // Starts the front from level 18. On a real win it draws variant from
                            // 2 for the test-site hint that handleChoice later gives.
                            ev.game.germanOffensiveStarts = true;
                            if (!silent) {
                                ev.game.variant = (byte) TankGame.randomInt(2);
                                ev.game.addMessage("W ataku na Polsk\u0119 Niemcy testuj\u0105 now\u0105 bro\u0144. Grupa odpowiedzialnych za to naukowc\u00f3w pod\u0105\u017ca za lini\u0105 frontu. To doskona\u0142a okazja aby ich pojma\u0107 i przej\u0105\u0107 badania. Tw\u00f3j sukces w walce z niemieck\u0105 armi\u0105 na pewno spowoduje ich ewakuacje, wi\u0119c rozwa\u017cnie wybierz odcinek frontu na kt\u00f3ry si\u0119 skierujesz. Chcesz skorzysta\u0107 z naszej siatki szpiegowskiej i dowiedzie\u0107 si\u0119 na kt\u00f3rym docinku frontu prowadzone s\u0105 eksperymenty ?", (byte) 3);
                            }
                            ev.game.activateArrow(37, 41);
                            ev.game.regionColorIndex[41] = 3;
                            ev.game.addArrow(5, 2);
                            ev.game.addSelectable(2, 19);
                            ev.game.addArrow(21, 20);
                            ev.game.addSelectable(20, 26);
                            break;
                        default:
                            break;
                    }
                    // A second switch over the same level covers levels 19-25. Levels from the
                    // first switch match no case here.
                    switch (level) {
                        case 19:
                            ev.game.regionColorIndex[2] = 0;
                            ev.game.removeSelectable(2);
                            ev.game.activateArrow(5, 2);
                            ev.game.addMessage("Finowie wbijaj\u0105 Ci fink\u0119 w plecy. Niepozorni drwale okazuj\u0105 si\u0119 \u015bwietnymi wojownikami i pod\u017cegaczami. Wszczynaj\u0105 bunt w regionie przez co tracisz cz\u0119\u015b\u0107 wp\u0142yw\u00f3w. Wykorzystaj\u0105 ka\u017cd\u0105 chwil\u0119 spokoju by powi\u0119kszy\u0107 swoje terytorium.  ", (byte) 12);
                            ev.game.finnishOffensiveStarts = true;
                            ev.game.regionColorIndex[0] = 18;
                            ev.game.regionColorIndex[4] = 18;
                            ev.game.addArrow(8, 4);
                            ev.game.addSelectable(4, 20);
                            break;
                        case 20:
                            ev.game.regionColorIndex[4] = 0;
                            ev.game.removeSelectable(4);
                            ev.game.activateArrow(8, 4);
                            ev.game.addMessage("Sytuacja na wschodzie ulega zdecydowanemu polepszeniu. Finowie cofaj\u0105 si\u0119 w pop\u0142ochu.    ", (byte) 12);
                            ev.game.addArrow(4, 0);
                            ev.game.addSelectable(0, 21);
                            ev.game.activateArrow(3, 2);
                            ev.game.activateArrow(2, 0);
                            ev.game.activateArrow(2, 4);
                            ev.game.activateArrow(2, 5);
                            ev.game.activateArrow(5, 9);
                            break;
                        case 21:
                            ev.game.regionColorIndex[0] = 0;
                            ev.game.removeSelectable(0);
                            ev.game.activateArrow(4, 0);
                            ev.game.addMessage("Gratulacje. Uda\u0142o Ci si\u0119 zako\u0144czy\u0107 walki na wschodnim odcinku frontu fi\u0144skiego. ", (byte) 12);
                            // Level 25 opens only once regions 2, 9, 5 and 4 are all in slot 0.
                            // Levels 22 and 24 check the same condition with their own region
                            // swapped for region 0.
                            if (ev.game.regionColorIndex[2] == 0 && ev.game.regionColorIndex[9] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addArrow(2, 3);
                                ev.game.addSelectable(3, 25);
                            }
                            ev.game.activateArrow(3, 2);
                            ev.game.activateArrow(2, 0);
                            ev.game.activateArrow(2, 4);
                            ev.game.activateArrow(2, 5);
                            ev.game.activateArrow(5, 9);
                            break;
                        case 22:
                            ev.game.regionColorIndex[9] = 0;
                            ev.game.removeSelectable(9);
                            ev.game.activateArrow(10, 9);
                            ev.game.addMessage("Wygrywasz. Estonia zn\u00f3w jest Twoja!  ", (byte) 12);
                            if (ev.game.regionColorIndex[0] == 0 && ev.game.regionColorIndex[2] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addArrow(2, 3);
                                ev.game.addSelectable(3, 25);
                            }
                            ev.game.activateArrow(3, 2);
                            ev.game.activateArrow(2, 0);
                            ev.game.activateArrow(2, 4);
                            ev.game.activateArrow(2, 5);
                            ev.game.activateArrow(5, 9);
                            break;
                        case 23:
                            ev.game.regionColorIndex[5] = 0;
                            ev.game.removeSelectable(5);
                            ev.game.activateArrow(8, 5);
                            ev.game.addMessage("Tak trzymaj. Finowie w odwrocie na froncie zachodnim. To droga na ich stolic\u0119, wi\u0119c kontynuuj natarcie.  ", (byte) 12);
                            ev.game.addArrow(5, 2);
                            ev.game.addSelectable(2, 24);
                            // Levels 20-24 all end with the same five retractions. activateArrow
                            // ignores arrows that are already free or retracting, so repeating
                            // them changes nothing.
                            ev.game.activateArrow(3, 2);
                            ev.game.activateArrow(2, 0);
                            ev.game.activateArrow(2, 4);
                            ev.game.activateArrow(2, 5);
                            ev.game.activateArrow(5, 9);
                            break;
                        case 24:
                            ev.game.regionColorIndex[2] = 0;
                            ev.game.removeSelectable(2);
                            ev.game.activateArrow(5, 2);
                            ev.game.addMessage("Kolejny sukces. Armia fi\u0144ska ponios\u0142a kolejne straty na zachodnim odcinku frontu. ", (byte) 12);
                            if (ev.game.regionColorIndex[0] == 0 && ev.game.regionColorIndex[9] == 0
                                    && ev.game.regionColorIndex[5] == 0 && ev.game.regionColorIndex[4] == 0) {
                                ev.game.addArrow(2, 3);
                                ev.game.addSelectable(3, 25);
                            }
                            ev.game.activateArrow(3, 2);
                            ev.game.activateArrow(2, 0);
                            ev.game.activateArrow(2, 4);
                            ev.game.activateArrow(2, 5);
                            ev.game.activateArrow(5, 9);
                            break;
                        case 25:
                            ev.game.finnishOffensive = false;
                            ev.game.regionColorIndex[3] = 0;
                            ev.game.removeSelectable(3);
                            ev.game.activateArrow(2, 3);
                            ev.game.addMessage("Helsinki to od dzisiaj Hell i Sink. Nie ma ju\u017c Finlandii i oby tak zosta\u0142o po wsze czasy.  ", (byte) 12);
                            break;
                        default:
                            break;
                    }
                    // Every FrontEvents step receives each level that reaches default, including
                    // 8-25, after the switches above have run.
                    ev.applyGreekEvent(level);

                    ev.applyGermanEvent(level, silent);

                    ev.applyItalyEvent(level, silent);

                    ev.applyFranceEvent(level, silent);

                    ev.applyUkraineEvent(level, silent);
                    break;
            }

            // Runs for every won level, including the rank-gated ones that changed nothing.
            ev.updateFronts(level);
            // With several open regions the choice is left to the player: -1 shows the prompt and
            // all selectors. A single region is preselected.
            if (selectableRegions != null) {
                if (selectableRegions.length > 1) {
                    selectedIndex = -1;
                } else {
                    selectedIndex = 0;
                }
            }
        }

        // Reached after every win and after the loss that leaves no ammoType; other losses
        // returned earlier.
        TankGame.instance.saveSlot(4);
    }

    /**
     * Queues groups of levels as won by writing 2 into regionProgress wherever it is still 0.
     * paintContent then replays them one per frame through onLevelEnd with silent set. Group 0
     * queues levels 0-3, group 1 levels 3-7 and group 5 levels 49-57. Groups 2-4 decide from the
     * map state, and any other group does nothing.
     */
    public final void unlockRegions(int group) {
        int i;
        switch (group) {
            case 0:
                for (i = 0; i <= 3; i++) {
                    if (regionProgress[i] != 0) {
                        continue;
                    }

                    regionProgress[i] = 2;
                }
                break;
            case 1:
                for (i = 3; i <= 7; i++) {
                    if (regionProgress[i] != 0) {
                        continue;
                    }

                    regionProgress[i] = 2;
                }
                break;
            case 2:
                // Before level 13 is done, group 2 queues levels 8-13 and 16 and sets variant to
                // 1, the value level 16 checks.
                if (regionProgress[13] == 0) {
                    if (regionProgress[8] == 0) {
                        regionProgress[8] = 2;
                    }
                    if (regionProgress[9] == 0) {
                        regionProgress[9] = 2;
                    }
                    if (regionProgress[10] == 0) {
                        regionProgress[10] = 2;
                    }
                    if (regionProgress[11] == 0) {
                        regionProgress[11] = 2;
                    }
                    if (regionProgress[12] == 0) {
                        regionProgress[12] = 2;
                    }
                    if (regionProgress[13] == 0) {
                        regionProgress[13] = 2;
                    }
                    if (regionProgress[16] == 0) {
                        regionProgress[16] = 2;
                    }

                    variant = 1;
                    return;
                }
                // Otherwise it counts how many of regions 11, 10, 9, 5 and 4 are in slot 0. It
                // then queues up to 4 minus that count of levels 9, 15, 14, 16 and 17, in that
                // order, skipping any already played. Example: two regions taken gives diff 2, so
                // levels 9 and 15 are queued if both are 0.
                int diff = 0;
                if (regionColorIndex[11] == 0) {
                    diff++;
                }
                if (regionColorIndex[10] == 0) {
                    diff++;
                }
                if (regionColorIndex[9] == 0) {
                    diff++;
                }
                if (regionColorIndex[5] == 0) {
                    diff++;
                }
                if (regionColorIndex[4] == 0) {
                    diff++;
                }
                if ((diff = 4 - diff) > 0 && regionProgress[9] == 0) {
                    regionProgress[9] = 2;
                    diff--;
                }
                if (diff > 0 && regionProgress[15] == 0) {
                    regionProgress[15] = 2;
                    diff--;
                }
                if (diff > 0 && regionProgress[14] == 0) {
                    regionProgress[14] = 2;
                    diff--;
                }
                if (diff > 0 && regionProgress[16] == 0) {
                    regionProgress[16] = 2;
                    diff--;
                }
                if (diff > 0 && regionProgress[17] == 0) {
                    regionProgress[17] = 2;
                    diff--;
                }
                break;
            case 3:
                if (regionProgress[9] == 0) {
                    regionProgress[9] = 2;
                }
                // Levels 14 and 15 each have a counterpart, level 11 and level 10. Each is queued
                // only when its counterpart has not been played.
                if (regionProgress[14] == 0 && regionProgress[11] == 0) {
                    regionProgress[14] = 2;
                }
                if (regionProgress[15] == 0 && regionProgress[10] == 0) {
                    regionProgress[15] = 2;
                }
                if (regionProgress[16] == 0) {
                    regionProgress[16] = 2;
                }
                if (regionProgress[17] == 0) {
                    regionProgress[17] = 2;
                }
                if (regionProgress[18] == 0) {
                    regionProgress[18] = 2;
                }
                // If level 19 has not run, levels 19, 20, 21 and 25 are queued at once and the
                // per-region checks are skipped.
                if (regionProgress[19] == 0) {
                    regionProgress[19] = 2;
                    regionProgress[20] = 2;
                    regionProgress[21] = 2;
                    regionProgress[25] = 2;
                    return;
                }
                // Otherwise each region still in slot 18 queues the level that takes it: 9→22,
                // 5→23, 4→20, 2→24, 0→21, 3→25.
                if (regionColorIndex[9] == 18) {
                    regionProgress[22] = 2;
                }
                if (regionColorIndex[5] == 18) {
                    regionProgress[23] = 2;
                }
                if (regionColorIndex[4] == 18) {
                    regionProgress[20] = 2;
                }
                if (regionColorIndex[2] == 18) {
                    regionProgress[24] = 2;
                }
                if (regionColorIndex[0] == 18) {
                    regionProgress[21] = 2;
                }
                if (regionColorIndex[3] == 18) {
                    regionProgress[25] = 2;
                }
                break;
            case 4:
                // Group 4 follows the same pattern. Before level 26 it queues 26, 27, 28 and 31.
                // Afterwards it queues by region still in slot 9: 21→29, 18→27, 20→30, 19→28,
                // 22→31.
                if (regionProgress[26] == 0) {
                    regionProgress[26] = 2;
                    regionProgress[27] = 2;
                    regionProgress[28] = 2;
                    regionProgress[31] = 2;
                    return;
                }
                if (regionColorIndex[21] == 9) {
                    regionProgress[29] = 2;
                }
                if (regionColorIndex[18] == 9) {
                    regionProgress[27] = 2;
                }
                if (regionColorIndex[20] == 9) {
                    regionProgress[30] = 2;
                }
                if (regionColorIndex[19] == 9) {
                    regionProgress[28] = 2;
                }
                if (regionColorIndex[22] == 9) {
                    regionProgress[31] = 2;
                }
                break;
            case 5:
                for (i = 49; i <= 57; i++) {
                    if (regionProgress[i] != 0) {
                        continue;
                    }

                    regionProgress[i] = 2;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Computes the camera that centres open entry idx, clamped to 0..320 − (screenWidth − 29) in x
     * and 0..240 − screenHeight in y. Example with a 320×240 screen: x stays in 0..29 and y at 0.
     * With queryOnly it only reports whether the camera already sits there. An invalid idx returns
     * true without moving the camera.
     */
    private boolean clampCameraTo(int idx, boolean queryOnly) {
        if (selectableRegions != null && selectableRegions.length > idx && idx >= 0) {
            int tx = Tables.X[selectableRegions[idx]] - GameScreen.screenWidth / 2;
            int ty = Tables.Y[selectableRegions[idx]] - GameScreen.screenHeight / 2;
            if (tx < 0) {
                tx = 0;
            }
            if (ty < 0) {
                ty = 0;
            }
            if (ty > 240 - GameScreen.screenHeight) {
                ty = 240 - GameScreen.screenHeight;
            }
            if (tx > 320 - (GameScreen.screenWidth - 29)) {
                tx = 320 - (GameScreen.screenWidth - 29);
            }
            if (queryOnly) {
                if (cameraX == tx && cameraY == ty) {
                    return true;
                }
                return false;
            } else {
                cameraX = tx;
                cameraY = ty;
                return true;
            }
        }
        return true;
    }


    /**
     * Advances and draws one frame: clouds, arrow animation and blink, input-driven selection or
     * panning, then the map and the HUD. After drawing, at most one pending action starts per
     * frame, in this order: the missed-days penalty, the first-visit hint, the head queued
     * message, one queued level replay, reopening the task dialog, and finally awaitingChoice. The
     * method is synchronized on the screen.
     */
    public synchronized final void paintContent(Graphics g) {
        int cloudSpeed;
        long nowMs = System.currentTimeMillis();
        // dt is computed and lastFrameTime updated even while stopped, so the first running frame
        // does not receive the whole pause as one step.
        float dt = (nowMs - lastFrameTime) / 1000f;
        lastFrameTime = nowMs;
        if (!running) {
            return;
        }
        // Clouds move 25 pixels per second, at least 1 pixel per frame. Example: dt 0.02 gives
        // 0.5, which truncates to 0 and is raised to 1.
        if ((cloudSpeed = (int) (25f * dt)) == 0) {
            cloudSpeed = 1;
        }

        for (int i = 0; i < cloudX.length; i++) {
            cloudX[i] = cloudX[i] - cloudSpeed;
            // A cloud fully past the left edge comes back beyond the right edge by the amount it
            // overshot. Example: width 40 at x -41 gives -41 % 360 = -41, so x becomes 361. It
            // also gets a new random y.
            if (cloudX[i] < -cloudImages[i % 4].getWidth()) {
                cloudX[i] = 320 - cloudX[i] % (320 + cloudImages[i % 4].getWidth());
                cloudY[i] = TankGame.randomInt(240) - cloudImages[i % 4].getHeight();
            }
        }

        if (phase == 1) {
            phaseTime += dt;
            // After 2 s of shrinking, retracted arrows become free slots and updatePhase chooses
            // what follows.
            if (phaseTime >= 2f) {
                if (arrowFrom != null) {
                    for (int i = 0; i < arrowFrom.length; i++) {
                        if (arrowStates[i] == 1) {
                            arrowStates[i] = 3;
                        }
                    }
                }
                updatePhase();
            }
        } else if (phase == 0) {
            phaseTime += dt;
            // After 2 s of growth, the new arrows are fixed as fully drawn, and updatePhase
            // normally returns to phase 2.
            if (phaseTime >= 2f) {
                if (arrowFrom != null) {
                    for (int i = 0; i < arrowFrom.length; i++) {
                        if (arrowStates[i] == 0) {
                            arrowStates[i] = 2;
                        }
                    }
                }
                updatePhase();
            }
        }
        // Blink runs in every phase, but the selector only shows in phase 2.
        blinkTimer += dt;
        if (blinkOn) {
            if (blinkTimer > 0.5f) {
                blinkTimer = 0f;
                blinkOn = false;
            }
        } else if (blinkTimer > 0.25f) {
            blinkTimer = 0f;
            blinkOn = true;
        }

        // In mode 0 one key press becomes one step through the open regions; in mode 1 the camera
        // pans for as long as the flags stay set.
        switch (menuIndex) {
            case 0:
                if (panRight || panDown) {
                    // Before stepping, entries are sorted by Tables.X when right is pressed and by
                    // Tables.Y when down is; left and up do the same before stepping back. From
                    // -1, next gives 0, and prev wraps to the last entry.
                    sortSelectable(panRight);
                    int next = selectedIndex + 1;
                    if (next >= selectableRegions.length) {
                        next = 0;
                    }
                    // With a single open region, next equals the current index, so the blink and
                    // title are left untouched.
                    if (next != selectedIndex) {
                        blinkTimer = 0f;
                        blinkOn = true;
                        selectedIndex = next;
                        setRegionTitle(levelName(selectableLevels[selectedIndex]));
                        clampCameraTo(selectedIndex, false);
                    }
                    panRight = false;
                    panDown = false;
                }
                if (panLeft || panUp) {
                    sortSelectable(panLeft);
                    int prev = selectedIndex - 1;
                    if (prev < 0) {
                        prev = selectableRegions.length - 1;
                    }
                    if (prev != selectedIndex) {
                        blinkTimer = 0f;
                        blinkOn = true;
                        selectedIndex = prev;
                        setRegionTitle(levelName(selectableLevels[selectedIndex]));
                        clampCameraTo(selectedIndex, false);
                    }
                    panLeft = false;
                    panUp = false;
                }
                break;
            case 1:
                if (panRight) {
                    // Pans 100 pixels per second in each direction, clamped to the same limits
                    // clampCameraTo uses.
                    cameraX = (int) (cameraX + dt * 100f);
                    if (cameraX + (GameScreen.screenWidth - 29) > 320) {
                        cameraX = 320 - (GameScreen.screenWidth - 29);
                    }
                }
                if (panLeft) {
                    cameraX = (int) (cameraX - dt * 100f);
                    if (cameraX < 0) {
                        cameraX = 0;
                    }
                }
                if (panUp) {
                    cameraY = (int) (cameraY - dt * 100f);
                    if (cameraY < 0) {
                        cameraY = 0;
                    }
                }
                if (panDown) {
                    cameraY = (int) (cameraY + dt * 100f);
                    if (cameraY + GameScreen.screenHeight > 240) {
                        cameraY = 240 - GameScreen.screenHeight;
                    }
                }
                break;
        }

        g.setColor(33, 33, 45);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        g.setColor(255, 255, 255);
        // Everything drawn in map space below is shifted by the camera; the translate is undone
        // before the HUD.
        g.translate(-cameraX, -cameraY);
        if (mapImage != null) {
            g.drawImage(mapImage, 0, 0, 0);
        }
        // Region markers appear only in the interactive phase and are hidden during arrow
        // animations.
        if (selectableRegions != null && phase == 2) {
            for (int i = 0; i < selectableRegions.length; i++) {
                g.drawImage(pointImage, Tables.X[selectableRegions[i]], Tables.Y[selectableRegions[i]], 0);
            }
        }
        float progress;
        float sub;
        // Shrinking arrows run progress from 1 to 0 over 2 s and growing arrows from 0 to 1. Both
        // pass through TankGame.easing mode 6 before drawArrow clamps the result.
        if (phase == 1) {
            progress = 1f - phaseTime / 2f;
            sub = TankGame.easing(6, progress);
            if (arrowFrom != null) {
                for (int i = 0; i < arrowFrom.length; i++) {
                    if (arrowStates[i] == 1) {
                        // Endpoints are swapped to pair with the mirrored table.
                        drawRegionArrow(g, arrowTo[i], arrowFrom[i], sub, true);
                    }
                }
            }
        } else if (phase == 0) {
            progress = phaseTime / 2f;
            sub = TankGame.easing(6, progress);
            if (arrowFrom != null) {
                for (int i = 0; i < arrowFrom.length; i++) {
                    if (arrowStates[i] == 0) {
                        drawRegionArrow(g, arrowFrom[i], arrowTo[i], sub, false);
                    }
                }
            }
        }
        // Fully drawn arrows (state 2) appear in every phase, under the clouds.
        if (arrowFrom != null) {
            for (int i = 0; i < arrowFrom.length; i++) {
                if (arrowStates[i] == 2) {
                    drawRegionArrow(g, arrowFrom[i], arrowTo[i], 1f, false);
                }
            }
        }
        // When no choice has been made, a single open region is selected automatically. With
        // several, each gets a steady selector instead of the blink.
        if (selectedIndex == -1 && phase == 2) {
            if (selectableRegions != null && selectableRegions.length == 1) {
                selectedIndex = 0;
            } else if (selectableRegions != null && selectableRegions.length > 1) {
                for (int i = 0; i < selectableRegions.length; i++) {
                    g.drawImage(selectorImage, Tables.X[selectableRegions[i]] - 3, Tables.Y[selectableRegions[i]] - 3, 0);
                }
            }
        } else if (blinkOn && phase == 2 && selectableRegions != null && selectableRegions.length > selectedIndex) {
            g.drawImage(selectorImage, Tables.X[selectableRegions[selectedIndex]] - 3, Tables.Y[selectableRegions[selectedIndex]] - 3, 0);
        }

        for (int i = 0; i < cloudX.length; i++) {
            g.drawImage(cloudImages[i % 4], cloudX[i], cloudY[i], 0);
        }
        g.translate(cameraX, cameraY);

        // The title panel shows whenever a title exists or a choice is pending. The clip keeps the
        // title text inside the panel.
        if (regionTitle != null || selectedIndex == -1) {
            Dialog.drawPanel(g, 0, 0, 160, 30);
            g.setClip(4, 0, 152, 30);
            if (selectedIndex == -1) {
                Fonts.hudFont.drawString(g, "<Wybierz region>", 80, 4, 2);
            } else {
                Fonts.hudFont.drawString(g, regionTitle, 4 - titleScroll, 4);
                int scrollStep;
                // Titles wider than 160 scroll 10 pixels per second, at least 1 per frame, with a
                // second copy 30 pixels behind. Example at width 200: scroll 201 wraps to -(230 −
                // 201) = -29 and draws at x 33, the position 4 + 230 − 201 of the second copy at
                // that scroll, so the loop is seamless.
                if (titleWidth > 160) {
                    if (titleScroll > titleWidth - 100) {
                        Fonts.hudFont.drawString(g, regionTitle, 4 + titleWidth + 30 - titleScroll, 4);
                    }
                    if ((scrollStep = (int) (dt * 10f)) <= 0) {
                        scrollStep = 1;
                    }
                    titleScroll += scrollStep;
                    if (titleScroll > titleWidth) {
                        titleScroll = -(titleWidth + 30 - titleScroll);
                    }
                }
                // A lone open region gets a press-Fire hint under its title.
                if (selectableRegions.length == 1) {
                    Fonts.hudFont.drawString(g, "<Wcisnij Fire>", 80, 4 + Fonts.hudFont.height, 2);
                }
            }
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        g.drawImage(CampaignScreen.softBarImage, 291, 0, 0);
        g.drawImage(lifeBarImage, 208, 230, 0);
        // Draws one hp icon for each remaining ammoType, 9 pixels apart from x 219.
        for (int i = 0; i < Profile.ammoType; i++) {
            g.drawImage(hpIcon, 219 + i * 9, 232, 0);
        }

        // While the task dialog is open, the soft keys show the hide image and, below rank 13,
        // ominIcon. Otherwise they show the menu and rank images along with the mode button.
        if (CampaignScreen.hasDialog) {
            if (TankGame.gameScreen.dialog == CampaignScreen.activeDialog) {
                g.drawImage(CampaignScreen.softImage, 294, 180, 0);
                g.drawImage(CampaignScreen.softHideImage, 296, 183, 0);
                if (Profile.rank < 13) {
                    g.drawImage(CampaignScreen.softImage, 294, 11, 0);
                    g.drawImage(ominIcon, 296, 16, 0);
                }
            }
        } else {
            g.drawImage(CampaignScreen.softImage, 294, 11, 0);
            g.drawImage(CampaignScreen.softImage, 294, 180, 0);
            g.drawImage(CampaignScreen.softMenuImage, 296, 183, 0);
            g.drawImage(rankIcon, 296, 16, 0);
            switch (menuIndex) {
                case 0:
                    g.drawImage(startButton, 278, 76, 0);
                    break;
                case 1:
                    // The recentre button appears in camera mode only when the camera is away from
                    // the selection.
                    if (!clampCameraTo(selectedIndex, true)) {
                        g.drawImage(mapButton, 278, 76, 0);
                    }
                    break;
                default:
                    break;
            }
            // Menu panel with five tabs 31 pixels apart. The cursor sits at 17 + 31·menuSelection,
            // and the label is centred at 93, the middle of the 186-pixel panel.
            if (isMenuActive()) {
                Dialog.drawPanel(g, 53, 86, 186, 54);
                g.translate(53, 86);
                g.drawImage(fightTab, 20, -2, 0);
                g.drawImage(kameraTab, 51, -2, 0);
                g.drawImage(rankTab, 82, -2, 0);
                g.drawImage(infoTab, 113, -2, 0);
                g.drawImage(exitTab, 144, -2, 0);
                switch (menuSelection) {
                    case 0:
                        Fonts.labelFont.drawString(g, "Walka", 93, 39, 2);
                        g.drawImage(cursorImage, 17 + menuSelection * 31, 5, 0);
                        break;
                    case 1:
                        Fonts.labelFont.drawString(g, "Kamera", 93, 39, 2);
                        g.drawImage(cursorImage, 17 + menuSelection * 31, 5, 0);
                        break;
                    case 2:
                        Fonts.labelFont.drawString(g, "Zadania", 93, 39, 2);
                        g.drawImage(cursorImage, 17 + menuSelection * 31, 5, 0);
                        break;
                    case 3:
                        Fonts.labelFont.drawString(g, "Opis sytuacji", 93, 39, 2);
                        g.drawImage(cursorImage, 17 + menuSelection * 31, 5, 0);
                        break;
                    case 4:
                        Fonts.labelFont.drawString(g, "Wyj\u015bcie", 93, 39, 2);
                        g.drawImage(cursorImage, 17 + menuSelection * 31, 5, 0);
                        break;
                    default:
                        break;
                }

                g.translate(-53, -86);
                // Only state 2 counts down. When menuTimer runs out the menu closes and its tab is
                // applied, so releasing a key and waiting 0.75 s selects that tab.
                if (menuState != 5 && menuState != 6 && (menuTimer -= dt) <= 0f) {
                    menuState = 4;
                    onMenuAction(menuSelection);
                }
            }
        }
        // Set on each entry by loadResources and handled before everything else, in any phase.
        // Each branch returns, so other actions wait for a later frame.
        if (CampaignScreen.penaltyPending) {
            CampaignScreen.penaltyPending = false;
            if (Profile.ammoType <= 0) {
                CampaignScreen.pendingAction = 16;
                TankGame.gameScreen.createDialogWithOptions("Wpadasz w r\u0119ce wroga! Na szcz\u0119\u015bcie mo\u017cesz si\u0119 wykupi\u0107 z niewoli. Wp\u0142aci\u0107 okup? ", GameScreen.YES_OR_RESTART);
                return;
            }
            // Example: ammoType 3 with 2 missed days leaves 1 and queues a message naming 2
            // attacks. Three or more missed days set it to 0 and open the ransom dialog with
            // pendingAction 16.
            if (CampaignScreen.missedDays >= (long) Profile.ammoType) {
                Profile.ammoType = 0;
                CampaignScreen.missedDays = 0L;
                TankGame.instance.saveSlot(0);
                CampaignScreen.pendingAction = 16;
                TankGame.gameScreen.createDialogWithOptions("Co si\u0119 z Tob\u0105 dzia\u0142o przez tyle czasu! Przez Twoj\u0105 nieaktywno\u015b\u0107 stajesz si\u0119 \u0142atwym celem.\n Padasz ofiar\u0105  porwania. o ma\u0142y w\u0142os, a wszystko by przepad\u0142o! Na szcz\u0119\u015bcie mo\u017cna jeszcze zap\u0142aci\u0107 okup. Je\u015bli tego nie zrobisz, kampani\u0119 b\u0119dziesz musia\u0142 zaczyna\u0107 od pocz\u0105tku. Decydujesz si\u0119 zap\u0142aci\u0107 porywaczom?  ", GameScreen.YES_OR_RESTART);
                return;
            }
            if (CampaignScreen.missedDays > 0L) {
                long attacks = CampaignScreen.missedDays;
                Profile.ammoType -= (int) attacks;
                CampaignScreen.missedDays = 0L;
                TankGame.instance.saveSlot(0);
                addMessage(new StringBuffer("Co si\u0119 z Tob\u0105 dzia\u0142o przez tyle czasu! Przez Twoj\u0105 nieaktywno\u015b\u0107 stajesz si\u0119 \u0142atwym celem.\n Padasz ofiar\u0105 ").append(attacks).append(" zamachu/\u00f3w. Wci\u0105\u017c grasz ale ogarnij si\u0119 i b\u0105d\u017a aktywny, bo ustrzel\u0105 Ci\u0119 jak kaczk\u0119!").toString(), (byte) 0);
            }
            return;
        }
        // Queued actions start only in phase 2 with no dialog open, one per frame, so each dialog
        // has to close before the next one appears.
        if (phase == 2 && TankGame.gameScreen.dialog == null) {
            // Bit 2 of hintFlags records that the first-visit hint was shown. The flag is saved
            // straight away so the hint appears only once.
            if ((TankGame.instance.hintFlags & 2) == 0) {
                TankGame.instance.hintFlags += 2;
                TankGame.instance.saveGame();
                TankGame.gameScreen.createDialog("W trybie kampanii walczysz o nale\u017cne Polsce miejsce w Europie. U\u017cyj g\u00f3rnego klawisza funkcyjnego by zobaczy\u0107 sw\u00f3j stopie\u0144 wojskowy i zadania jakie dziel\u0105 Ci\u0119 od awansu. Dolnym klawiszem funkcyjnym mo\u017cesz prze\u0142\u0105cza\u0107 si\u0119 mi\u0119dzy trybami: wyb\u00f3r rejonu dzia\u0142a\u0144, kamera, zadania, informacje. Wyb\u00f3ru kierunku ataku dokonuj za pomoc\u0105 joysticka, zatwierdzaj klawiszem Fire. Pami\u0119taj, \u017ce od tego jaki kierunek wybierzesz mog\u0105 zale\u017ce\u0107 losy ca\u0142ej wojny!  ");
                return;
            }
            if (messages != null && messages.length > 0) {
                // The message type chooses the dialog. 1 offers restart or ransom with
                // pendingAction 16, and 3 is the yes/no intel offer with pendingAction 18. 4 and
                // 6-11 are OK dialogs with a soldier or weapon image, and 12 shows statusText. 13
                // plays a sound with the text, and 2 and 5 a sound with the rank image; 5 also
                // sets pendingAction 99. The message stays queued until its answer is handled.
                switch (messageTypes[0]) {
                    case 1:
                        CampaignScreen.pendingAction = 16;
                        TankGame.gameScreen.createDialogWithOptions(messages[0], GameScreen.YES_OR_RESTART);
                        return;
                    case 3:
                        CampaignScreen.pendingAction = 18;
                        TankGame.gameScreen.createDialogWithOptions(messages[0], GameScreen.YES_NO);
                        return;
                    case 4:
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, soldierImage, Fonts.titleFont, Fonts.bodyFont);
                        return;
                    case 6:
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, TankGame.loadImage(WeaponTable.weaponKey(28)), Fonts.titleFont, Fonts.bodyFont);
                        return;
                    case 7:
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, TankGame.loadImage(WeaponTable.weaponKey(26)), Fonts.titleFont, Fonts.bodyFont);
                        return;
                    case 8:
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, TankGame.loadImage(WeaponTable.weaponKey(29)), Fonts.titleFont, Fonts.bodyFont);
                        return;
                    case 9:
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, TankGame.loadImage(WeaponTable.weaponKey(27)), Fonts.titleFont, Fonts.bodyFont);
                        return;
                    case 10:
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, TankGame.loadImage(WeaponTable.weaponKey(30)), Fonts.titleFont, Fonts.bodyFont);
                        return;
                    case 11:
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, TankGame.loadImage(WeaponTable.weaponKey(25)), Fonts.titleFont, Fonts.bodyFont);
                        return;
                    case 12:
                        TankGame.gameScreen.createDialogWithOptions(statusText, GameScreen.OK_OPTIONS);
                        return;
                    case 13:
                        TankGame.instance.soundPlayer.play(0);
                        TankGame.gameScreen.createDialogWithOptions(messages[0], GameScreen.OK_OPTIONS);
                        return;
                    case 5:
                        // pendingAction 99 makes the OK of this dialog restart the campaign in
                        // onKeyAction.
                        CampaignScreen.pendingAction = 99;
                        // falls through to the rank dialog
                    case 2:
                        TankGame.instance.soundPlayer.play(0);
                        TankGame.gameScreen.openDialog(messages[0], GameScreen.OK_OPTIONS, Profile.rankImage, Fonts.titleFont, Fonts.bodyFont);
                        return;
                    default:
                        TankGame.gameScreen.createDialogWithOptions(messages[0], GameScreen.OK_OPTIONS);
                        return;
                }

            }
            // Replays the lowest-numbered queued level as a silent win, sets its title and reruns
            // updatePhase. Any messages it queues are shown before the next replay.
            for (int i = 0; i < 82; i++) {
                if (regionProgress[i] == 2) {
                    currentRegion = i;
                    onLevelEnd(i, true, true);
                    setRegionTitle(levelName(currentRegion));
                    updatePhase();
                    return;
                }
            }

            // With nothing else pending, the task dialog reopens if it was up; otherwise the map
            // waits for Fire.
            if (CampaignScreen.hasDialog) {
                TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
                return;
            }
            awaitingChoice = true;
        }
    }

    /**
     * Campaign completion stats.
     */

    public static float getRegionCompletion() {
        // Fraction won of 57 counted levels: 1-9, 12-13, 16-21, 25-28, 31-35, 38-40, 44-60 and
        // 73-81, plus one each for the pairs 10/15 and 11/14 whichever member was won. These add
        // up to exactly 57, so a full campaign gives 1.0.
        int count = 0;

        for (int l = 1; l <= 9; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        if (regionProgress[10] == 1 || regionProgress[15] == 1) {
            count++;
        }
        if (regionProgress[11] == 1 || regionProgress[14] == 1) {
            count++;
        }
        for (int l = 12; l <= 13; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        for (int l = 16; l <= 21; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        for (int l = 25; l <= 28; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        for (int l = 31; l <= 35; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        for (int l = 38; l <= 40; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        for (int l = 44; l <= 60; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        for (int l = 73; l <= 81; l++) {
            if (regionProgress[l] == 1) {
                count++;
            }
        }
        return count / 57f;
    }

    /**
     * Fraction of the tasks of ranks 0-12 that are done. Every task of ranks below the current one
     * (capped at 13) counts, plus the set done flags of the current rank. Example: rank 2 with 3
     * and 4 tasks below and 2 flags set gives 9 over the 13-rank total.
     */
    public static float getCampaignCompletion() {
        int passed = 0;
        int total = 0;
        int limit;
        if ((limit = Profile.rank) > 13) {
            limit = 13;
        }

        for (int i = 0; i < limit; i++) {
            passed += Profile.taskNames[i].length;
        }

        for (int i = 0; i < 13; i++) {
            total += Profile.taskNames[i].length;
        }

        if (Profile.rank < 13) {
            for (int i = 0; i < Profile.taskNames[Profile.rank].length; i++) {
                if (Profile.taskDone[i]) {
                    passed++;
                }
            }
        }
        return (float) passed / total;
    }

    public final void stop() {
        running = false;
    }

    /**
     * The frame clock is reset before resuming, so the pause is not fed in as one large dt.
     */
    public final void start() {
        lastFrameTime = System.currentTimeMillis();
        running = true;
    }

    /**
     * Handles a key or dialog command, and only in phase 2. Integer.MIN_VALUE and MIN_VALUE + 1
     * answer the open dialog with its first or second option. The dialog is identified by
     * comparing its options array with the GameScreen constants by reference, so dialogs must be
     * built with those shared arrays. -1 to -7 are map keys, and the second switch turns direction
     * keys into pan flags or menu steps.
     */
    public final void onKeyAction(int command) {
        TankGame.gameScreen.suspendKeyHold();
        if (phase != 2) {
            return;
        }
        switch (command) {
            case Integer.MIN_VALUE: {
                if (TankGame.gameScreen.dialog == null) {
                    return;
                }
                String[] options = TankGame.gameScreen.dialog.options;
                // Closing the dialog first and clearing awaitingChoice makes paintContent check
                // its queues again on the next frame.
                TankGame.gameScreen.closeDialog();
                awaitingChoice = false;
                // The first option of the exit confirmation reopens the menu on the exit tab.
                if (options == GameScreen.NO_YES) {
                    switch (CampaignScreen.pendingAction) {
                        case 17:
                            openMenu(4);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // OK dialogs: pendingAction 99 restarts the campaign map and 20 reopens the menu
                // on the situation tab. Anything else consumes the head message and then checks
                // tasks and promotion.
                if (options != GameScreen.YES_NO && options != GameScreen.YES_OR_RESTART) {
                    if (options == GameScreen.OK_OPTIONS) {
                        if (CampaignScreen.pendingAction == 99) {
                            CampaignScreen.pendingAction = 0;
                            reset();
                            startCampaign();
                            currentRegion = 0;
                            messages = new String[0];
                            battleResult = 0;
                            // Queues level 1 for the silent replay in paintContent before asking
                            // for screen 2.
                            regionProgress[1] = 2;
                            TankGame.instance.saveSlot(4);
                            TankGame.instance.saveSlotState(1, 2);
                            TankGame.instance.requestScreen(2);
                            return;
                        }
                        if (CampaignScreen.pendingAction == 20) {
                            CampaignScreen.pendingAction = 0;
                            openMenu(3);
                            return;
                        }
                        removeMessage();
                        String t;
                        // Newly completed tasks are announced first. Promotion is checked only
                        // when no tasks were newly completed.
                        if ((t = Profile.checkTasks()) != null) {
                            addMessage(new StringBuffer("Zaliczy\u0142e\u015b zadania: \n").append(t).toString(), (byte) 13);
                            CampaignScreen.activeDialog.open(CampaignScreen.activeDialog.getMode(), 0);
                            break;
                        }
                        if (Profile.allTasksDone()) {
                            String ret = Profile.advanceRank();
                            if (CampaignScreen.activeDialog.getMode() == 4) {
                                CampaignScreen.activeDialog.open(4, 0);
                            } else {
                                CampaignScreen.activeDialog.open(5, 0);
                            }
                            if (ret == null) {
                                addMessage(new StringBuffer("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: ").append(Profile.rankName(Profile.rank)).toString(), (byte) 2);
                            } else {
                                addMessage(new StringBuffer("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: ").append(Profile.rankName(Profile.rank)).append("\nZyska\u0142e\u015b mo\u017cliwo\u015b\u0107 korzystania z: ").append(ret).toString(), (byte) 2);
                            }
                            // Reaching rank 1 while the training region 26 is still open replays
                            // level 1 as a non-silent win, so the map moves on without another
                            // battle.
                            if (Profile.rank == 1 && containsRegion(26)) {
                                currentRegion = 1;
                                onLevelEnd(currentRegion, true, false);
                                updatePhase();
                            }
                        }
                    }
                    break;
                }
                // The first option of yes/no and restart-or-ransom dialogs is passed to
                // CampaignScreen.sendPayment along with the options array.
                CampaignScreen.sendPayment(options);
                break;
            }
            case Integer.MIN_VALUE + 1: {
                if (TankGame.gameScreen.dialog == null) {
                    return;
                }
                String[] options = TankGame.gameScreen.dialog.options;
                TankGame.gameScreen.closeDialog();
                awaitingChoice = false;
                if (options == GameScreen.NO_YES) {
                    switch (CampaignScreen.pendingAction) {
                        case 17:
                            TankGame.instance.saveSlotState(1, 2);
                            TankGame.instance.requestScreen(2);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // The second option of the restart-or-ransom dialog resets the map and
                // profileData, saves and requests screen 2. stop keeps later frames from acting on
                // the reset state.
                if (options == GameScreen.YES_OR_RESTART) {
                    reset();
                    TankGame.instance.saveSlot(4);
                    TankGame.profileData.reset();
                    TankGame.instance.saveSlotState(1, 2);
                    TankGame.instance.requestScreen(2);
                    stop(); // no more frames (and hints) until the switch thread leaves the map
                    break;
                }
                if (options == GameScreen.YES_NO) {
                    // For the second option of yes/no dialogs: 15 shows the task dialog again, and
                    // 18 drops the intel offer without a hint.
                    switch (CampaignScreen.pendingAction) {
                        case 15:
                            TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
                            break;
                        case 18:
                            removeMessage();
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            // Opens the task dialog in mode 5 at cursor 0 and marks it active so paintContent
            // keeps showing it.
            case -7:
                CampaignScreen.activeDialog.open(5, 0);
                CampaignScreen.hasDialog = true;
                TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
                break;
            // Steps or opens the menu and clears the pan flags, so a held direction does not keep
            // acting while the menu is up.
            case -6:
                advanceMenu();
                panDown = false;
                panUp = false;
                panLeft = false;
                panRight = false;
                break;
            case -5:
                // Fire acts only when paintContent found nothing pending. While the menu is up it
                // applies the tab at once instead of waiting for the timer.
                if (awaitingChoice) {
                    if (isMenuActive()) {
                        menuState = 4;
                        onMenuAction(menuSelection);
                        break;
                    }
                    if (selectedIndex < 0) {
                        TankGame.gameScreen.createDialog("Wybierz region dzia\u0142a\u0144 !");
                        break;
                    }
                    int[] gameParams;
                    switch (menuIndex) {
                        case 0:
                            // Battle setup runs under the store lock. Levels 0 and 1 first add
                            // weapons 15 and 20.
                            synchronized (TankGame.instance.storeLock) {
                                if (selectableLevels[selectedIndex] <= 1) {
                                    TankGame.profileData.addWeapon(15, 2);
                                    TankGame.profileData.addWeapon(20, 100);
                                }
                                // Each level id has a fixed 13-value parameter list for
                                // CampaignScreen.setupBattle, and unknown ids get the default
                                // list.
                                switch (selectableLevels[selectedIndex]) {
                                    case 1:
                                        gameParams = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2000, 0};
                                        break;
                                    case 2:
                                        gameParams = new int[]{1, 2, 1, 1, 1, 1, 1, 1, 1, 0, 1, 2000, 12};
                                        break;
                                    case 3:
                                        gameParams = new int[]{1, 1, 2, 1, 1, 1, 1, 1, 1, 0, 1, 2500, 12};
                                        break;
                                    case 4:
                                        gameParams = new int[]{1, 2, 2, 1, 1, 1, 1, 1, 1, 0, 1, 2000, 17};
                                        break;
                                    case 5:
                                        gameParams = new int[]{1, 3, 1, 1, 1, 1, 1, 1, 1, 0, 1, 3000, 17};
                                        break;
                                    case 6:
                                        gameParams = new int[]{1, 2, 2, 2, 1, 1, 1, 1, 1, 0, 1, 2500, 6};
                                        break;
                                    case 7:
                                        gameParams = new int[]{1, 3, 2, 2, 1, 1, 1, 1, 1, 0, 1, 2000, 6};
                                        break;
                                    case 8:
                                        gameParams = new int[]{1, 4, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 9:
                                        gameParams = new int[]{1, 3, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 10:
                                        gameParams = new int[]{2, 3, 2, 1, 1, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 11:
                                        gameParams = new int[]{1, 3, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 12:
                                        gameParams = new int[]{1, 3, 2, 1, 1, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 13:
                                        gameParams = new int[]{2, 4, 2, 1, 1, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 14:
                                        gameParams = new int[]{1, 4, 2, 2, 1, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 15:
                                        gameParams = new int[]{2, 4, 2, 2, 2, 1, 1, 1, 1, 0, 1, 1000, 2};
                                        break;
                                    case 16:
                                        gameParams = new int[]{1, 4, 2, 2, 1, 1, 1, 1, 1, 0, 1, 1500, 2};
                                        break;
                                    case 17:
                                        gameParams = new int[]{2, 5, 2, 2, 2, 2, 1, 1, 1, 0, 1, 1500, 2};
                                        break;
                                    case 18:
                                        gameParams = new int[]{2, 5, 2, 1, 1, 1, 1, 1, 1, 0, 1, 1500, 2};
                                        break;
                                    case 19:
                                        gameParams = new int[]{1, 2, 2, 2, 1, 1, 1, 1, 1, 0, 1, 4000, 18};
                                        break;
                                    case 20:
                                        gameParams = new int[]{2, 2, 2, 2, 2, 1, 1, 1, 1, 5, 1, 4000, 18};
                                        break;
                                    case 21:
                                        gameParams = new int[]{1, 2, 2, 2, 1, 1, 1, 1, 1, 5, 1, 4000, 18};
                                        break;
                                    case 22:
                                        gameParams = new int[]{2, 3, 2, 2, 1, 1, 1, 1, 1, 5, 2, 4000, 18};
                                        break;
                                    case 23:
                                        gameParams = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1, 10, 3, 4000, 18};
                                        break;
                                    case 24:
                                        gameParams = new int[]{2, 3, 2, 2, 2, 1, 1, 1, 1, 10, 3, 4000, 18};
                                        break;
                                    case 25:
                                        gameParams = new int[]{3, 4, 3, 2, 1, 1, 1, 1, 1, 15, 5, 4000, 18};
                                        break;
                                    case 26:
                                        gameParams = new int[]{2, 2, 2, 2, 1, 1, 1, 1, 1, 20, 3, 2000, 9};
                                        break;
                                    case 27:
                                        gameParams = new int[]{2, 2, 2, 2, 1, 1, 1, 1, 1, 20, 3, 2500, 9};
                                        break;
                                    case 28:
                                        gameParams = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1, 20, 3, 2000, 9};
                                        break;
                                    case 29:
                                        gameParams = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1, 20, 3, 2000, 9};
                                        break;
                                    case 30:
                                        gameParams = new int[]{4, 4, 2, 2, 2, 2, 1, 1, 1, 20, 3, 2500, 9};
                                        break;
                                    case 31:
                                        gameParams = new int[]{4, 4, 3, 2, 2, 1, 1, 1, 1, 20, 3, 3000, 9};
                                        break;
                                    case 32:
                                        gameParams = new int[]{3, 2, 3, 2, 1, 1, 1, 1, 1, 15, 2, 4000, 1};
                                        break;
                                    case 33:
                                        gameParams = new int[]{4, 3, 3, 2, 2, 1, 1, 1, 1, 15, 2, 4000, 1};
                                        break;
                                    case 34:
                                        gameParams = new int[]{2, 3, 3, 2, 1, 1, 1, 1, 1, 15, 2, 4000, 1};
                                        break;
                                    case 35:
                                        gameParams = new int[]{3, 4, 3, 2, 2, 1, 1, 1, 1, 15, 2, 4000, 1};
                                        break;
                                    case 36:
                                        gameParams = new int[]{4, 4, 3, 2, 2, 2, 1, 1, 1, 15, 3, 5000, 1};
                                        break;
                                    case 37:
                                        gameParams = new int[]{4, 4, 3, 2, 2, 1, 1, 1, 1, 15, 3, 5000, 1};
                                        break;
                                    case 38:
                                        gameParams = new int[]{3, 5, 3, 3, 2, 2, 1, 1, 1, 15, 3, 6000, 1};
                                        break;
                                    case 39:
                                        gameParams = new int[]{5, 3, 2, 2, 2, 1, 1, 1, 1, 6, 1, 2000, 4};
                                        break;
                                    case 40:
                                        gameParams = new int[]{6, 3, 2, 2, 2, 1, 1, 1, 1, 12, 3, 1500, 4};
                                        break;
                                    case 41:
                                        gameParams = new int[]{6, 3, 2, 2, 2, 1, 1, 1, 1, 5, 1, 2500, 4};
                                        break;
                                    case 42:
                                        gameParams = new int[]{6, 2, 2, 2, 2, 1, 1, 1, 1, 10, 3, 2000, 4};
                                        break;
                                    case 43:
                                        gameParams = new int[]{5, 2, 2, 2, 2, 2, 1, 1, 1, 7, 3, 2500, 4};
                                        break;
                                    case 44:
                                        gameParams = new int[]{2, 7, 2, 2, 2, 2, 1, 1, 1, 10, 3, 3000, 4};
                                        break;
                                    case 45:
                                        gameParams = new int[]{4, 3, 2, 2, 2, 2, 2, 1, 1, 15, 3, 3000, 4};
                                        break;
                                    case 46:
                                        gameParams = new int[]{1, 4, 2, 2, 2, 2, 2, 1, 1, 20, 3, 3000, 4};
                                        break;
                                    case 47:
                                        gameParams = new int[]{3, 4, 2, 2, 2, 2, 2, 2, 1, 15, 3, 2500, 4};
                                        break;
                                    case 48:
                                        gameParams = new int[]{3, 5, 3, 2, 2, 2, 2, 1, 1, 20, 3, 3000, 4};
                                        break;
                                    case 49:
                                        gameParams = new int[]{2, 3, 2, 2, 2, 1, 1, 1, 1, 10, 2, 1500, 19};
                                        break;
                                    case 50:
                                        gameParams = new int[]{2, 3, 2, 2, 2, 1, 1, 1, 1, 10, 2, 1500, 19};
                                        break;
                                    case 51:
                                        gameParams = new int[]{1, 4, 2, 2, 2, 1, 1, 1, 1, 10, 2, 1500, 19};
                                        break;
                                    case 52:
                                        gameParams = new int[]{2, 4, 2, 2, 2, 2, 1, 1, 1, 10, 2, 1500, 19};
                                        break;
                                    case 53:
                                        gameParams = new int[]{3, 5, 2, 2, 2, 1, 1, 1, 1, 10, 2, 1500, 19};
                                        break;
                                    case 54:
                                        gameParams = new int[]{4, 3, 2, 2, 2, 2, 1, 1, 1, 10, 2, 1500, 19};
                                        break;
                                    case 55:
                                        gameParams = new int[]{5, 2, 2, 2, 2, 2, 1, 1, 1, 10, 3, 1500, 19};
                                        break;
                                    case 56:
                                        gameParams = new int[]{3, 5, 2, 2, 2, 2, 2, 1, 1, 15, 3, 2000, 19};
                                        break;
                                    case 57:
                                        gameParams = new int[]{4, 6, 2, 2, 2, 2, 2, 2, 1, 15, 3, 2000, 19};
                                        break;
                                    case 58:
                                        gameParams = new int[]{3, 4, 2, 2, 2, 1, 1, 1, 1, 10, 2, 2500, 3};
                                        break;
                                    case 59:
                                        gameParams = new int[]{3, 4, 2, 2, 2, 1, 1, 1, 1, 10, 2, 2500, 3};
                                        break;
                                    case 60:
                                        gameParams = new int[]{3, 4, 2, 2, 1, 1, 1, 1, 1, 10, 2, 2500, 3};
                                        break;
                                    case 61:
                                        gameParams = new int[]{3, 3, 2, 2, 2, 1, 1, 1, 1, 10, 2, 2500, 3};
                                        break;
                                    case 62:
                                        gameParams = new int[]{5, 2, 2, 2, 2, 1, 1, 1, 1, 10, 2, 2500, 3};
                                        break;
                                    case 63:
                                        gameParams = new int[]{3, 3, 3, 2, 1, 1, 1, 1, 1, 10, 2, 3000, 3};
                                        break;
                                    case 64:
                                        gameParams = new int[]{2, 3, 3, 2, 1, 1, 1, 1, 1, 10, 2, 3000, 3};
                                        break;
                                    case 65:
                                        gameParams = new int[]{2, 2, 3, 2, 1, 1, 1, 1, 1, 10, 2, 3000, 3};
                                        break;
                                    case 66:
                                        gameParams = new int[]{3, 3, 3, 2, 1, 1, 1, 1, 1, 10, 2, 3000, 3};
                                        break;
                                    case 67:
                                        gameParams = new int[]{3, 3, 3, 2, 2, 1, 1, 1, 1, 15, 2, 3000, 3};
                                        break;
                                    case 68:
                                        gameParams = new int[]{2, 3, 3, 2, 2, 1, 1, 1, 1, 15, 3, 3500, 3};
                                        break;
                                    case 69:
                                        gameParams = new int[]{3, 3, 3, 2, 2, 1, 1, 1, 1, 15, 3, 3500, 3};
                                        break;
                                    case 70:
                                        gameParams = new int[]{3, 4, 3, 2, 2, 2, 1, 1, 1, 15, 3, 3500, 3};
                                        break;
                                    case 71:
                                        gameParams = new int[]{2, 4, 3, 2, 2, 2, 1, 1, 1, 15, 3, 3500, 3};
                                        break;
                                    case 72:
                                        gameParams = new int[]{2, 4, 3, 2, 2, 2, 1, 1, 1, 20, 3, 3500, 3};
                                        break;
                                    case 73:
                                        gameParams = new int[]{4, 4, 3, 3, 2, 2, 1, 1, 1, 15, 3, 6000, 3};
                                        break;
                                    case 74:
                                        gameParams = new int[]{4, 4, 3, 3, 2, 2, 2, 1, 1, 20, 3, 6000, 3};
                                        break;
                                    case 75:
                                        gameParams = new int[]{4, 5, 3, 3, 2, 2, 2, 2, 1, 20, 3, 6000, 3};
                                        break;
                                    case 76:
                                        gameParams = new int[]{5, 7, 3, 3, 3, 2, 2, 1, 1, 20, 4, 7000, 3};
                                        break;
                                    case 77:
                                        gameParams = new int[]{3, 6, 3, 3, 2, 2, 2, 1, 1, 8, 1, 7000, 5};
                                        break;
                                    case 78:
                                        gameParams = new int[]{4, 6, 3, 3, 3, 2, 2, 1, 1, 30, 3, 7000, 5};
                                        break;
                                    case 79:
                                        gameParams = new int[]{5, 7, 3, 3, 3, 2, 2, 1, 1, 15, 3, 7000, 5};
                                        break;
                                    case 80:
                                        gameParams = new int[]{6, 7, 3, 3, 3, 3, 2, 2, 2, 30, 3, 8000, 5};
                                        break;
                                    case 81:
                                        gameParams = new int[]{7, 7, 4, 4, 4, 3, 3, 3, 2, 35, 3, 10000, 13};
                                        break;
                                    default:
                                        gameParams = new int[]{1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1000, 0};
                                        break;
                                }
                                CampaignScreen.setupBattle(gameParams);
                                Battle.startIndex = 0;
                                Battle.battleNumber = 1;
                                battleResult = 0;
                                // The level id is stored in currentRegion so loadResources can
                                // apply battleResult to it on return.
                                currentRegion = selectableLevels[selectedIndex];
                                TankGame.instance.saveSlotState(1, TankGame.screenId);
                            }
                            TankGame.instance.requestScreen(4);
                            break;
                        case 1:
                            // Mode 1: Fire recentres the camera on the selection and stops any
                            // panning.
                            if (selectedIndex >= 0) {
                                clampCameraTo(selectedIndex, false);
                            }
                            panLeft = false;
                            panRight = false;
                            panDown = false;
                            panUp = false;
                            break;
                        default:
                            break;

                    }
                }
                break;
            default:
                break;
        }
        // Second pass over the command, for direction keys. Left and right step the menu when it
        // is active; otherwise all four set the pan flags that paintContent reads.
        switch (command) {
            case -1:
                panUp = true;
                return;
            case -2:
                panDown = true;
                return;
            case -3:
                if (isMenuActive()) {
                    // Same as advanceMenu, but stepping backwards and wrapping from 0 to 4.
                    if (menuState == 4) {
                        menuSelection = menuIndex;
                    }
                    menuState = 5;
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = 4;
                    }
                    return;
                }
                panLeft = true;
                break;
            case -4:
                if (isMenuActive()) {
                    advanceMenu();
                    return;
                }
                panRight = true;
                return;
            default:
                break;
        }
    }

    /**
     * Clears the pan flag of a released key. Releasing left, right or the menu key ends a menu
     * step and starts the 0.75 s timer before the tab is applied.
     */
    public final void onKeyReleased(int command) {
        switch (command) {
            case -1:
                panUp = false;
                break;
            case -2:
                panDown = false;
                break;
            case -3:
                if (isMenuActive()) {
                    finishMenuTransition();
                }
                panLeft = false;
                break;
            case -4:
                if (isMenuActive()) {
                    finishMenuTransition();
                }
                panRight = false;
                break;
            case -5:
            default:
                break;
            case -6:
                finishMenuTransition();
                break;
        }
    }


    /**
     * Applies a yes/no result for pendingAction. 15 completes the task under the task-dialog
     * cursor, checks tasks and promotion, and returns before the slot saves. 18 replaces the intel
     * offer with a hint. 16 sets ammoType to 5 and clears the missed days. After 18 or 16, slot 4
     * and the slot state are saved. A false result closes the dialog and shows a retry prompt,
     * using smsOptions when they are set.
     */
    public final void handleChoice(boolean yes) {
        if (yes) {
            switch (CampaignScreen.pendingAction) {
                case 15:
                    // A negative currentRegion is raised to 0 before the task is completed.
                    if (currentRegion < 0) {
                        currentRegion = 0;
                    }
                    // When needFull is true, the task and promotion checks here are skipped.
                    boolean needFull = Profile.completeTask(Profile.rank, CampaignScreen.activeDialog.getCursor());
                    TankGame.instance.saveSlot(0);
                    if (!needFull) {
                        String t;
                        if ((t = Profile.checkTasks()) != null) {
                            addMessage(new StringBuffer("Zaliczy\u0142e\u015b zadania: \n").append(t).toString(), (byte) 13);
                            CampaignScreen.activeDialog.open(CampaignScreen.activeDialog.getMode(), 0);
                        } else if (Profile.allTasksDone()) {
                            String ret = Profile.advanceRank();
                            if (CampaignScreen.activeDialog.getMode() == 4) {
                                CampaignScreen.activeDialog.open(4, 0);
                            } else {
                                CampaignScreen.activeDialog.open(5, 0);
                            }
                            if (ret == null) {
                                addMessage(new StringBuffer("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: ").append(Profile.rankName(Profile.rank)).toString(), (byte) 2);
                            } else {
                                addMessage(new StringBuffer("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: ").append(Profile.rankName(Profile.rank)).append("\nZyska\u0142e\u015b mo\u017cliwo\u015b\u0107 korzystania z: ").append(ret).toString(), (byte) 2);
                            }
                        }
                    }
                    TankGame.gameScreen.closeDialog();
                    return;
                case 18:
                    removeMessage();
                    // The hint comes from the first matching situation, in this order: last level
                    // 73, last level 51, region 42 in slot 0, no region left in slot 2, region 8
                    // in slot 0, otherwise the technology offer. variant then picks the text;
                    // values without a case add nothing.
                    if (currentRegion == 73) {
                        switch (variant) {
                            case 0:
                                addMessage("Interesuj\u0105ce Ci\u0119 wyniki bada\u0144 znajduj\u0105 si\u0119 w:  Marsz na Pary\u017c", (byte) 0);
                                break;
                            case 1:
                                addMessage("Interesuj\u0105ce Ci\u0119 wyniki bada\u0144 znajduj\u0105 si\u0119 w:  Centralna Francja", (byte) 0);
                                break;
                            default:
                                break;
                        }
                    } else if (currentRegion == 51) {
                        switch (variant) {
                            case 0:
                                addMessage("Nasz szpieg donosi, \u017ce kopalnia znajduje sie w:  Bialoruskie kopalnie", (byte) 0);
                                break;
                            case 1:
                                addMessage("Nasz szpieg donosi, \u017ce kopalnia znajduje sie w:  Rosyjskie kopalnie 1", (byte) 0);
                                break;
                            case 2:
                                addMessage("Nasz szpieg donosi, \u017ce kopalnia znajduje sie w:  Rosyjskie kopalnie 2", (byte) 0);
                                break;
                            case 3:
                                addMessage("Nasz szpieg donosi, \u017ce kopalnia znajduje sie w:  Doniecki okreg przemys\u0142owy", (byte) 0);
                                break;
                            default:
                                break;
                        }
                    } else if (regionColorIndex[42] == 0) {
                        switch (variant) {
                            case 0:
                                addMessage("Interesuj\u0105cy Ci\u0119 o\u015brodek badawczy znajduje si\u0119 na:  Korsyka", (byte) 0);
                                break;
                            case 1:
                                addMessage("Interesuj\u0105cy Ci\u0119 o\u015brodek badawczy znajduje si\u0119 na:  Sardynia", (byte) 0);
                                break;
                            case 2:
                                addMessage("Interesuj\u0105cy Ci\u0119 o\u015brodek badawczy znajduje si\u0119 na:  Sycylia", (byte) 0);
                                break;
                            default:
                                break;
                        }
                    } else if (countRegions(2) == 0) {
                        switch (variant) {
                            case 0:
                                addMessage("Interesuj\u0105ce Ci\u0119 testy prowadzone sa na froncie:  Odcinek Czeski frontu", (byte) 0);
                                break;
                            case 1:
                                addMessage("Interesuj\u0105ce Ci\u0119 testy prowadzone sa na froncie:  Odcinek W\u0119gierski frontu", (byte) 0);
                                break;
                            default:
                                break;
                        }
                    } else if (regionColorIndex[8] == 0) {
                        switch (variant) {
                            case 0:
                                addMessage("Szukan\u0105 osob\u0119 z\u0142apiesz natychmiast wykonuj\u0105c misj\u0119 : Kolos na glinianych nogach", (byte) 0);
                                break;
                            case 1:
                                addMessage("Szukan\u0105 osob\u0119 z\u0142apiesz natychmiast wykonuj\u0105c misj\u0119 : Odci\u0119cie Rosji od ba\u0142tyku", (byte) 0);
                                break;
                            case 2:
                                addMessage("Szukan\u0105 osob\u0119 z\u0142apiesz natychmiast wykonuj\u0105c misj\u0119 : Po\u017ane wyzwolenie Estonii. ", (byte) 0);
                                break;
                            case 3:
                                addMessage("Szukan\u0105 osob\u0119 z\u0142apiesz natychmiast wykonuj\u0105c misj\u0119 : P\u00f3\u017ane wyzwolenie \u0141otwy", (byte) 0);
                                break;
                            default:
                                break;
                        }
                    } else {
                        if (variant == 0) {
                            addMessage("Interesuj\u0105ca technologia znajduje si\u0119 na terenie Jugos\u0142awii. Powiniene\u015b najpierw wykona\u0107 misj\u0119:  Podbij Jugos\u0142awi\u0119 ", (byte) 0);
                        } else {
                            addMessage("Interesuj\u0105ca technologia znajduje si\u0119 na terenie Rumunii. Powiniene\u015b najpierw wykona\u0107 misj\u0119: Wyzw\u00f3l Rumuni\u0119", (byte) 0);
                        }

                    }

                    break;
                case 16:
                    Profile.ammoType = 5;
                    CampaignScreen.missedDays = 0L;
                    removeMessage();
                    break;
                default:
                    TankGame.gameScreen.closeDialog();
                    return;
            }
            // Only branches 18 and 16 reach these saves; 15 and unknown actions returned above.
            TankGame.instance.saveSlot(4);
            TankGame.instance.saveSlotState(1, 5);
            TankGame.gameScreen.closeDialog();
        } else {
            TankGame.gameScreen.closeDialog();
            // A false result reopens the retry prompt with options when smsOptions is set, and a
            // plain notice otherwise.
            if (CampaignScreen.smsOptions != null) {
                TankGame.gameScreen.createDialogWithOptions("Nie uda\u0142o si\u0119 wys\u0142a\u0107 SMSa. Spr\u00f3bowa\u0107 ponowanie?", CampaignScreen.smsOptions);
            } else {
                TankGame.gameScreen.createDialog("Nie uda\u0142o si\u0119 wys\u0142a\u0107 SMSa. Spr\u00f3buj ponownie... ");
            }
        }
    }

    /**
     * Save this screen's state.
     */

    public final void save(ByteArrayOutputStream buf) {
        // The write order is: version 1, colour count and bytes, phase, phaseTime, live arrows as
        // (from, to, state), open (region, level) pairs, and selectedIndex. Then statusText,
        // messages with types, menuIndex, variant, currentRegion, the five offensive flags, 82
        // progress bytes, camera x and y, and an optional title block. load reads the same order,
        // so the two must change together.
        int i;
        int len;
        TankGame.writeLong(buf, 1L, 4); // version
        if ((len = regionColorIndex == null ? 0 : regionColorIndex.length) == 0) {
            TankGame.writeLong(buf, 0L, 4);
        } else {
            TankGame.writeLong(buf, len, 4);
        }
        for (i = 0; i < len; i++) {
            buf.write(regionColorIndex[i]);
        }
        buf.write(phase);
        TankGame.writeFloat(buf, phaseTime);
        // Free arrows (state 3) are left out of the count and the data, so the saved arrow list
        // has no gaps.
        int n = 0;
        if (arrowFrom != null) {
            for (i = 0; i < arrowFrom.length; i++) {
                if (arrowStates[i] != 3) {
                    n++;
                }
            }

        }
        TankGame.writeLong(buf, n, 4);
        for (i = 0; i < arrowFrom.length; i++) {
            if (arrowStates[i] != 3) {
                buf.write(arrowFrom[i]);
                buf.write(arrowTo[i]);
                buf.write(arrowStates[i]);
            }
        }

        n = selectableRegions == null ? 0 : selectableRegions.length;
        TankGame.writeLong(buf, n, 4);
        for (i = 0; i < n; i++) {
            buf.write(selectableRegions[i]);
            buf.write(selectableLevels[i]);
        }
        TankGame.writeLong(buf, selectedIndex, 4);
        TankGame.writeString(buf, statusText);
        n = messages == null ? 0 : messages.length;
        TankGame.writeLong(buf, n, 4);
        for (i = 0; i < n; i++) {
            TankGame.writeString(buf, messages[i]);
            buf.write(messageTypes[i]);
        }
        buf.write(menuIndex);
        buf.write(variant);
        TankGame.writeLong(buf, currentRegion, 4);
        if (finnishOffensive) {
            buf.write(1);
        } else {
            buf.write(0);
        }
        if (greekOffensive) {
            buf.write(1);
        } else {
            buf.write(0);
        }
        if (germanOffensive) {
            buf.write(1);
        } else {
            buf.write(0);
        }
        if (italianOffensive) {
            buf.write(1);
        } else {
            buf.write(0);
        }
        if (frenchOffensive) {
            buf.write(1);
        } else {
            buf.write(0);
        }

        // Progress is written with its count, which lets load accept longer or shorter arrays.
        n = 82;
        TankGame.writeLong(buf, n, 4);
        for (i = 0; i < n; i++) {
            buf.write(regionProgress[i]);
        }
        TankGame.writeLong(buf, cameraX, 4);
        TankGame.writeLong(buf, cameraY, 4);
        // A flag byte says whether the title, its scroll and its width follow.
        if (regionTitle == null) {
            buf.write(0);
            return;
        }
        buf.write(1);
        TankGame.writeString(buf, regionTitle);
        TankGame.writeLong(buf, titleScroll, 4);
        TankGame.writeLong(buf, titleWidth, 4);

    }

    /**
     * Restore this screen's state.
     */

    public final void load(ByteArrayInputStream buf) {
        // Reads the fields in save's order. Colours always become 52 entries: missing ones stay 0
        // and extra ones are read and dropped. Progress keeps at most 82 entries the same way.
        int i;
        int version = (int) TankGame.readLong(buf, 4);
        int len = (int) TankGame.readLong(buf, 4);
        regionColorIndex = new byte[52];
        for (i = 0; i < len; i++) {
            if (i < 52) {
                regionColorIndex[i] = (byte) buf.read();
            } else {
                buf.read();   // skip entries beyond the 52 regions
            }

        }
        phase = (byte) buf.read();
        phaseTime = TankGame.readFloat(buf);
        len = (int) TankGame.readLong(buf, 4);
        arrowFrom = new byte[len];
        arrowTo = new byte[len];
        arrowStates = new byte[len];
        for (i = 0; i < len; i++) {
            arrowFrom[i] = (byte) buf.read();
            arrowTo[i] = (byte) buf.read();
            arrowStates[i] = (byte) buf.read();
        }
        len = (int) TankGame.readLong(buf, 4);
        selectableRegions = new byte[len];
        selectableLevels = new byte[len];
        for (i = 0; i < len; i++) {
            selectableRegions[i] = (byte) buf.read();
            selectableLevels[i] = (byte) buf.read();
        }
        selectedIndex = (int) TankGame.readLong(buf, 4);
        // Version 0 data has no statusText and gets a fixed placeholder. An empty text becomes a
        // single space.
        if (version > 0) {
            statusText = TankGame.readString(buf);
        } else {
            statusText = "Brak w savie";
        }
        if (statusText == null || statusText.equals("")) {
            statusText = " ";
        }

        // A zero count restores the null queue and leaves messageTypes unchanged.
        if ((len = (int) TankGame.readLong(buf, 4)) == 0) {
            messages = null;
        } else {
            messages = new String[len];
            messageTypes = new byte[len];
            for (i = 0; i < len; i++) {
                messages[i] = TankGame.readString(buf);
                messageTypes[i] = (byte) buf.read();
            }
        }
        menuIndex = (byte) buf.read();
        variant = (byte) buf.read();
        currentRegion = (int) TankGame.readLong(buf, 4);
        finnishOffensive = buf.read() == 1;
        greekOffensive = buf.read() == 1;
        germanOffensive = buf.read() == 1;
        italianOffensive = buf.read() == 1;
        frenchOffensive = buf.read() == 1;
        len = (int) TankGame.readLong(buf, 4);
        for (i = 0; i < len; i++) {
            if (i < 82) {
                regionProgress[i] = (byte) buf.read();
            } else {
                buf.read();
            }
        }
        cameraX = (int) TankGame.readLong(buf, 4);
        cameraY = (int) TankGame.readLong(buf, 4);
        // Without a title block regionTitle is null, and paintContent shows no title panel unless
        // a choice is pending.
        if (buf.read() == 1) {
            regionTitle = TankGame.readString(buf);
            titleScroll = (int) TankGame.readLong(buf, 4);
            titleWidth = (int) TankGame.readLong(buf, 4);
        } else {
            regionTitle = null;
        }
    }

    /**
     * First entry: load images and configure.
     */

    public final void loadResources() {
        // Loads the images and the task dialog, recolours the map and arms the missed-days
        // penalty. Unless resumed, it announces finished tasks and promotion and then either
        // starts the campaign or applies battleResult to the level in currentRegion. Finally it
        // centres the camera, scatters the clouds, registers the sounds and starts frames.
        pointImage = TankGame.loadImage("c_point");
        selectorImage = TankGame.loadImage("c_position");
        fightIcon = TankGame.loadImage("g_soft_fight");
        rankIcon = TankGame.loadImage("g_soft_rank");
        kameraIcon = TankGame.loadImage("g_soft_kamera");
        infoIcon = TankGame.loadImage("g_soft_info");
        ominIcon = TankGame.loadImage("g_soft_omin");
        // The menu tabs reuse the soft-key icons rather than loading separate images.
        fightTab = fightIcon;
        kameraTab = kameraIcon;
        rankTab = rankIcon;
        infoTab = infoIcon;
        exitTab = CampaignScreen.softExitImage;
        startButton = TankGame.loadImage("g_BB_start");
        mapButton = TankGame.loadImage("g_BB_movemap");
        lifeBarImage = TankGame.loadImage("g_lifebar");
        hpIcon = TankGame.loadImage("g_ico_hp");
        cursorImage = TankGame.loadImage("CM_Sel");
        soldierImage = TankGame.loadImage("s_bico");
        for (int i = 0; i < 4; i++) {
            cloudImages[i] = TankGame.loadImage(new StringBuffer("ch_").append(i).toString());
        }
        CampaignScreen.setDialog(5);
        CampaignScreen.activeDialog.open(5, 0);
        loadMap();
        CampaignScreen.penaltyPending = true;
        if (!resumed) {
            String t;
            if ((t = Profile.checkTasks()) != null) {
                addMessage(new StringBuffer("Zaliczy\u0142e\u015b zadania: \n").append(t).toString(), (byte) 13);
            }
            if (Profile.allTasksDone()) {
                String ret;
                if ((ret = Profile.advanceRank()) == null) {
                    addMessage(new StringBuffer("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: ").append(Profile.rankName(Profile.rank)).toString(), (byte) 2);
                } else {
                    addMessage(new StringBuffer("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: ").append(Profile.rankName(Profile.rank)).append("\nZyska\u0142e\u015b mo\u017cliwo\u015b\u0107 korzystania z: ").append(ret).toString(), (byte) 2);
                }
            }

            if (currentRegion < 0) {
                startCampaign();
            } else {
                // A level queued for replay (2) is not judged by battleResult here; the replay in
                // paintContent applies it instead.
                if (regionProgress[currentRegion] != 2) {
                    switch (battleResult) {
                        case 1:
                            onLevelEnd(currentRegion, true, false);
                            break;
                        case 2:
                            onLevelEnd(currentRegion, false, false);
                            break;
                        default:
                            break;
                    }
                }
                updatePhase();
            }
            // Coming back from a battle always returns to selection mode with the task dialog
            // closed.
            menuIndex = 0;
            CampaignScreen.hasDialog = false;
        } else {
            // A resumed map sets up the task dialog again if none was open.
            if (!CampaignScreen.hasDialog) {
                CampaignScreen.setDialog(5);
            }
        }
        clampCameraTo(selectedIndex, false);
        cloudX = new int[8];
        cloudY = new int[8];
        for (int i = 0; i < 8; i++) {
            boolean overlap = true;
            // Each cloud gets up to 40 random tries to stay at least 30 pixels (Manhattan
            // distance) from the clouds placed before it. If none fits, the last try stays.
            for (int retry = 0; overlap && retry < 40; retry++) {
                cloudX[i] = TankGame.randomInt(320);
                cloudY[i] = TankGame.randomInt(240);
                overlap = false;
                for (int j = 0; j < i; j++) {
                    if (Math.abs(cloudX[j] - cloudX[i]) + Math.abs(cloudY[j] - cloudY[i]) < 30) {
                        overlap = true;
                        break;
                    }
                }
            }
        }
        TankGame.instance.soundPlayer.setSources(soundNames);
        resumed = false;
        lastFrameTime = System.currentTimeMillis();
        running = true;
    }

    /**
     * Release all resources.
     */

    public final void releaseResources() {
        // Frames are stopped first, so paintContent does not draw images that are being dropped.
        // Then the dialog and the sound player are released.
        running = false;
        mapImage = null;
        pointImage = null;
        fightIcon = null;
        kameraIcon = null;
        rankIcon = null;
        infoIcon = null;
        ominIcon = null;
        selectorImage = null;
        startButton = null;
        mapButton = null;
        lifeBarImage = null;
        hpIcon = null;
        cursorImage = null;
        soldierImage = null;
        for (int i = 0; i < 4; i++) {
            cloudImages[i] = null;
        }

        CampaignScreen.activeDialog.release();
        CampaignScreen.activeDialog = null;
        TankGame.instance.soundPlayer.release();
        System.gc();
    }

}
