/*
 * Runs one artillery battle on an 800-column, 600-row destructible map. Each frame, paintContent
 * measures the elapsed time, eases the camera toward its target, advances the battlePhase state
 * machine in updateBattle, and then draws the backdrop, terrain, tanks, shells, popups, HUD,
 * minimap and the queued message box. Terrain is kept as one height per column until something
 * edits that column. ensureColumn then builds a 600-cell byte column, taken from a spare pool,
 * that can hold ground, air, tank and shield cells; settleTerrain drops floating cells and turns
 * settled columns back into heights. Most state is static and shared with Unit, Shell and
 * CampaignScreen. Key and dialog handlers only set flags and phases, which the frame loop reads.
 * save and load write and read the whole battle in one versioned order, and the two must stay in
 * step.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.TankGame;

/**
 * The popup arrays and images that loadResources creates are used by the frame code without null
 * checks, so loadResources has to run before the first paintContent.
 */
public final class Battle
  extends Widget
{
  public static int tankCount;
  /**
   * battleNumber and battleCount only feed the opening "Bitwa X z Y" message; a confirmed
   * surrender sets battleNumber to battleCount.
   */
  public static int battleNumber;
  public static int battleCount;
  public static int playerCount;
  public static int money;
  public static int level;
  public static int wind;
  public static int startIndex;
  /**
   * Array order is the turn order. Index 0 is the tank whose deaths, campaign statistics, rewards
   * and supply offers are treated as the player's.
   */
  public static Unit[] tanks = null;
  /**
   * Current view offset in pixels. X counts from the left map edge and Y from the top of the
   * 600-row world, so world row r appears on screen at row 600 - r - cameraY.
   */
  private static int cameraX;
  private static int cameraY;
  /**
   * Clamped destination that the pan in paintContent moves the camera toward.
   */
  private static int targetCameraX;
  private static int targetCameraY;
  /**
   * Camera position when the current pan began; the eased pan interpolates from here to the
   * target.
   */
  private static int panStartX;
  private static int panStartY;
  /**
   * Last unclamped position passed to moveCamera. isCameraPanning compares it with the camera to
   * decide whether a pan is far enough away to start.
   */
  private static int requestedX;
  private static int requestedY;
  /**
   * Fraction of the current pan already done, from 0 to 1; paintContent snaps the camera to the
   * target once it reaches 1.
   */
  private static float panProgress;
  /**
   * Latch meaning "a pan is under way". While it is set, isCameraPanning reports movement, and
   * updateBattle pauses pending timers and AI turns.
   */
  private static boolean cameraPanning;
  /**
   * Consecutive frames with the camera already at its target; the pan latch is released only after
   * more than 4 of them.
   */
  private static int stillFrames = 0;
  /**
   * For each of the 800 columns, the highest ground row counted upward from row 0 at the bottom.
   * It is the only terrain data for columns whose byte array is null.
   */
  public static int[] terrainHeights;
  // cell values: 0 air, 1 ground, 2 tank, 3 shielded air, 4 shielded ground
  public static byte[][] terrainColumns;
  /**
   * Stack of column arrays that are no longer in use. spareColumnCount is its size, and
   * ensureColumn and load pop from it before allocating a new byte[600].
   */
  private static byte[][] spareColumns;
  private static int spareColumnCount;
  /**
   * Minimap toggle. While it is set, drawMinimap draws and the turn keys in onKeyPressed are
   * ignored.
   */
  private boolean mapVisible;
  /**
   * Set by followShell when the shell rises above the top of the view. paintContent copies it into
   * cameraNudgePrev each frame, so the next check uses a looser threshold.
   */
  private boolean cameraNudge;
  private boolean cameraNudgePrev;
  /**
   * 1 is aiming (angle and power keys), 2 is driving, 3 is free camera scrolling; handleHeldKeys
   * branches on it.
   */
  private int viewMode;
  /**
   * Time in milliseconds of the previous frame; paintContent derives dt from it, and onShow and
   * startBattle reset it so the first frame does not see a long gap.
   */
  public static long lastFrameTime;
  /**
   * Direction keys currently held. They are set in onKeyPressed, cleared in onKeyReleased, and
   * read once per frame by handleHeldKeys.
   */
  private boolean upHeld;
  private boolean downHeld;
  private boolean leftHeld;
  private boolean rightHeld;
  /**
   * Start is when the key went down. Tick is the last auto-repeat time, initialised to start + 500
   * ms so the first repeat step is measured from the moment repeating begins.
   */
  private long upStart;
  private long upTick;
  private long downStart;
  private long downTick;
  private long leftStart;
  private long leftTick;
  private long rightStart;
  private long rightTick;
  /**
   * Set by the skip key or by the all-humans-dead rule. When skipState is 2, paintContent consumes
   * it to jump straight to the end of the battle.
   */
  private boolean skipRequested;
  /**
   * Set by the fire key; updateBattle fires the current tank in phase 1 and clears it.
   */
  private boolean fireRequested;
  /**
   * When set, the next updateBattle pass runs only the death and end-of-battle bookkeeping and
   * then clears it.
   */
  public static boolean resolveDeaths;
  /**
   * Set by the surrender dialog. The next frame without a dialog saves the slot state and leaves
   * to screen 2.
   */
  private static boolean quitRequested;
  /**
   * Tank most recently shown by the cycle key (code 48); it wraps around tanks.length.
   */
  private int cycleIndex;
  public static int currentTankIndex;
  /**
   * Seconds left on the aiming countdown, reset to 10. It only runs while
   * TankGame.profileData.isDestroyed() reports true.
   */
  private static float jamTimer;
  private boolean running;
  /**
   * Negative vertical acceleration. Only its magnitude is used here, to time the supply crate's
   * fall.
   */
  public static float gravity;
  /**
   * Kept within plus or minus CampaignScreen.windLimit. It changes randomly at the start of every
   * round, and its sign picks the HUD arrow.
   */
  public static float windSpeed;
  /**
   * True while the current tank is being driven; ending a drive calls finishDriving so tanks can
   * sink and terrain can settle.
   */
  private static boolean driving;
  /**
   * Action waiting on pendingTimer. While it is non-zero, updateBattle runs nothing else and the
   * key handlers ignore game keys. 3 waits for a dialog, 4 to 6 wait for the camera, and 1 starts
   * the next turn.
   */
  private static int pendingAction;
  /**
   * Seconds left before pendingAction fires.
   */
  private static float pendingTimer;
  /**
   * 0 means normal play. 1 means the skip soft key is offered. 2 means fast-forward, where dt is
   * multiplied by 5 and the next skip request ends the battle.
   */
  public static byte skipState;
  /**
   * Next rank value to give out. Tanks that die in the same resolve pass share one value, and
   * awardRanks turns these values into the final order.
   */
  private int rankCounter;
  private Image planeImage;
  private Image supplyImage;
  /**
   * Crate width, cached so the crate can be centred above the target tank.
   */
  private int supplyWidth;
  /**
   * Plane's horizontal world position. 800 or more hides it, and launchSupplyPlane restarts it at
   * the image width.
   */
  private int planeX;
  /**
   * Flight height in world rows, 100 above the highest terrain or tank top found when the plane
   * was launched.
   */
  private int planeHeight;
  /**
   * Item id delivered by the crate; supplyTarget is the index of the tank that receives it.
   */
  private int supplyItem;
  private int supplyTarget;
  /**
   * Horizontal release offset that makes up for wind during the fall. It is negative for positive
   * wind, so the crate is released upwind.
   */
  private int dropDrift;
  /**
   * Crate height. It equals planeHeight while the crate is still aboard; after release it
   * decreases until the crate reaches the target's top.
   */
  private int dropHeight;
  /**
   * Computer tank that may win one random weapon for a kill in campaign mode; it is set to -1 once
   * used.
   */
  private int bonusTankIndex;
  /**
   * When set, settleTerrain moves the camera down by the collapse step each frame while cells are
   * still falling.
   */
  boolean followCollapse = false;
  /**
   * State of the battle loop. The values that updateBattle handles are 1 to 24; phase 19 waits on
   * the summary dialog.
   */
  public static int battlePhase;
  /**
   * Head of a linked list of shells joined by next. The minimap and the HUD walk every element;
   * the update only advances the head.
   */
  public static Shell activeShell = null;
  /**
   * Once set, the phase 16 offer of the defence system is not shown again this battle.
   */
  private boolean hintShown = false;
  /**
   * Victims of the current shot, and how many of them had damageTaken equal to their maxHp;
   * announceKills reports them and resets both.
   */
  private int killsThisTurn = 0;
  private int firstHitKills = 0;
  /**
   * Toggles every frame while pendingAction is 4, so the aim line is drawn on alternate frames.
   */
  private int aimBlink;
  /**
   * Buffer for one 20-pixel column of ARGB hull pixels, read by ensureColumn.
   */
  private static int[] pixelColumn = new int[20];
  /**
   * True when the battle comes from a save. startBattle, nextTurn and loadResources then skip
   * fresh setup, and startBattle clears the flag at the end.
   */
  public static boolean resumed = false;
  /**
   * Count of consecutive frames that threw; it is reset by every frame that completes.
   */
  private static int errorCount = 0;
  /**
   * Randomly chosen tank that takes the first real turn after the shield setup in phase 9.
   */
  private static int startTankIndex;
  public static byte paletteIndex = 0;
  /**
   * Guards the message queue and box animation, because queueMessage can be called outside the
   * painting thread that runs drawMessages.
   */
  private static Object messageLock = new Object();
  /**
   * 1 means the box is growing, 2 showing a message, 3 shrinking after the queue empties, and 4
   * idle with no box.
   */
  private static byte messageState;
  /**
   * Seconds left in the current grow, show or shrink step.
   */
  private static float messageTimer;
  /**
   * Message queue of up to 25 entries. Entries are packed from slot 0, and the first null text
   * ends the queue. An icon or tank value of -1 means no icon or no camera target.
   */
  private static String[] messageTexts = new String[25];
  private static int[] messageDurations = new int[25];
  private static byte[] messageIcons = new byte[25];
  private static byte[] messageTanks = new byte[25];
  /**
   * Camera target saved when the queue goes from empty to non-empty; drawMessages restores it
   * after the last message shrinks away.
   */
  private static int savedCameraX;
  private static int savedCameraY;
  /**
   * Half size of the box for the message in slot 0: text plus optional icon, plus half the dialog
   * margins.
   */
  private static int boxHalfWidth;
  private static int boxHalfHeight;
  /**
   * Half size the grow animation starts from.
   */
  private static int startHalfWidth;
  private static int startHalfHeight;
  /**
   * Width of the current message icon; the text is shifted left by half of it plus 3.
   */
  private static int iconWidth;
  /**
   * 4 means the menu is hidden. 5 means the menu key is held and items are moving. 2 means the key
   * was released and the choice commits after hudTimer. 6 means the menu was opened by
   * activateMenu and waits for the select key.
   */
  private static byte hudState;
  private static float hudTimer;
  /**
   * Highlighted menu item, from 1 to 5; item 4 is only reachable in campaign mode (gameMode 1).
   */
  private static int menuItem;
  /**
   * Ten popup slots. A type of 0 is a free slot, 1 a fixed world position, and 2 a popup attached
   * to a tank. For type 2, popupX holds the tank index instead of a coordinate.
   */
  private int[] popupX = null;
  private int[] popupY = null;
  private String[] popupTexts = null;
  private byte[] popupTypes = null;
  private float[] popupTimers = null;
  private Image backdropImage;
  private Image backdropFlashA;
  private Image backdropFlashB;
  /**
   * State of the random backdrop flash sequence advanced once per frame in paintContent;
   * flashTimer counts frames and flashInterval spaces the flashes inside a burst.
   */
  private byte flashState = 0;
  private byte flashTimer = 0;
  private byte flashInterval = 0;
  private Image panelBottom;
  private Image panelWind;
  private Image windLeftImage;
  private Image windRightImage;
  private Image hpBarImage;
  private Image shieldBarImage;
  private Image timeBarImage;
  private Image timeBarBack;
  private Image hpIcon;
  private Image shieldIcon;
  private Image moveIcon;
  private Image cameraIcon;
  private Image fireIcon;
  private Image moveSbIcon;
  private Image moveBbIcon;
  private Image softMoveIcon;
  private Image softCameraIcon;
  private Image softFireIcon;
  private Image softWeaponIcon;
  private Image softSkipIcon;
  private Image softRemoteIcon;
  private Image softRankIcon;
  private Image softOminIcon;
  private Image menuMoveIcon;
  private Image menuCameraIcon;
  private Image menuFireIcon;
  private Image menuRankIcon;
  private Image menuExitIcon;
  private Image selectIcon;
  private Image aimImage1;
  private Image aimImage2;
  Image airIcon;
  /**
   * Animation frame sets loaded by loadResources; weaponFrames has 7 sets and effectFrames 12.
   */
  Image[][] weaponFrames = null;
  Image[][] effectFrames = null;
  /**
   * Weapon icons indexed by weapon id, 35 entries, used by the HUD and by message icons.
   */
  public Image[] weaponImages = null;
  public Image backgroundImage;
  private Image blankIcon = null;
  /**
   * Sound resource names handed to the sound player in loadResources; play(n) calls elsewhere
   * refer to positions in this list.
   */
  private static String[] soundNames;
  
  static
  {
    // Marks every queue slot empty, with no icon and no camera target, so the first queueMessage
    // starts at slot 0.
    for (int i = 0; i < 25; i++)
    {
      messageTexts[i] = null;
      messageIcons[i] = -1;
      messageTanks[i] = -1;
    }
    // The menu starts hidden.
    hudState = 4;
    hudTimer = 0.0F;
    menuItem = 0;
    soundNames = new String[] { "s_strzal", "s_wyb", "s_wybz", "s_wyba", "s_tele", "s_telebz", "s_pior", "s_emp", "s_sh", "s_odb", "s_ff" };
  }
  
  public Battle()
  {
    // Terrain arrays are allocated and filled here, so drawing works even before startBattle
    // builds the real battlefield.
    super(GameScreen.screenHeight, GameScreen.screenWidth, (byte)0);
    
    terrainHeights = new int[800];
    terrainColumns = new byte[800][];
    spareColumns = new byte[800][];
    spareColumnCount = 0;
    generateTerrain();
    smoothTerrain();
    recycleColumns();
    mapVisible = false;
    cameraX = 0;
    // Puts the view at the bottom of the map. With a 240-pixel-tall screen this gives 600 - 220 =
    // 380.
    cameraY = 600 - (GameScreen.screenHeight - 20);
    moveCamera(cameraX, cameraY);
    upHeld = false;
    downHeld = false;
    leftHeld = false;
    rightHeld = false;
    skipRequested = false;
    fireRequested = false;
    windSpeed = 0.0F;
    // Only the magnitude of this value is used here, in launchSupplyPlane.
    gravity = -49.050003F;
    battlePhase = 1;
    viewMode = 1;
    messageState = 4;
    resolveDeaths = false;
    
    // Seeds the key timestamps so a release before any press does not count as a short tap
    // measured from time zero.
    upStart = System.currentTimeMillis();
    downStart = System.currentTimeMillis();
    leftStart = System.currentTimeMillis();
    rightStart = System.currentTimeMillis();
  }
  
  /**
   * Starts a delayed action. The duration is turned from milliseconds into seconds, with at least
   * 1 ms, so 500 gives 0.5. Calling it with action 0 clears any pending freeze. updateBattle keeps
   * action 3 waiting until a dialog handler clears it, lets 4 to 6 expire once the camera stops,
   * and runs nextTurn for action 1.
   */
  public static void scheduleAction(int action, int duration)
  {
    pendingAction = action;
    if (duration <= 0) {
      duration = 1;
    }
    pendingTimer = duration;
    pendingTimer /= 1000.0F;
    // For action 1 the camera starts panning to the next living tank, wrapping from the last index
    // to 0, so the pan happens during the delay.
    if (action == 1)
    {
      int next;
      if (currentTankIndex == tanks.length - 1) {
        next = 0;
      } else {
        next = currentTankIndex + 1;
      }
      if (tanks[next].hp > 0) {
        centerOnTank(next);
      }
    }
  }
  
  /**
   * Adds a message to the queue and starts the box animation if none is running. It returns true
   * when this call started or restarted the animation, and false when the message only waits
   * behind one already shown. Finding a free slot assumes fewer than 25 messages are queued.
   */
  private boolean queueMessage(String text, int duration, int tankIndex, int icon)
  {
    synchronized (messageLock)
    {
      // The first message of a burst saves the camera target, so the view can go back after the
      // messages have moved the camera to tanks.
      if (messageTexts[0] == null)
      {
        savedCameraX = targetCameraX;
        savedCameraY = targetCameraY;
      }
      int slot = 0;
      while (messageTexts[slot] != null) {
        slot++;
      }
      messageTexts[slot] = text;
      messageDurations[slot] = duration;
      messageIcons[slot] = (byte)icon;
      messageTanks[slot] = (byte)tankIndex;
      if (messageState != 4)
      {
        // A box that is shrinking can only have an empty queue, so the new message is now in slot
        // 0. The box grows again from its current shrunken size instead of from the margin size.
        if (messageState == 3)
        {
          // Rebuilds the current size from the shrink progress: size = margin/2 + progress * (old
          // box - margin/2).
          float progress = TankGame.easing(7, messageTimer);
          startHalfHeight = Dialog.marginHeight() / 2;
          startHalfHeight = (int)(startHalfHeight + progress * (boxHalfHeight - startHalfHeight));
          startHalfWidth = Dialog.marginWidth() / 2;
          startHalfWidth = (int)(startHalfWidth + progress * (boxHalfWidth - startHalfWidth));
          messageState = 1;
          messageTimer = 1.0F;
          // Box size: half the text width and half the font height, grown to half the icon height
          // and widened by 3 plus half the icon width when an icon is shown, plus half the
          // margins. A 100-pixel text, a 12-pixel font and 10-pixel margins with no icon give half
          // sizes of 55 by 11.
          boxHalfHeight = Fonts.hudFont.height / 2;
          boxHalfWidth = Fonts.hudFont.stringWidth(text) / 2;
          if (messageIcons[0] >= 0)
          {
            iconWidth = weaponImages[messageIcons[0]].getWidth();
            if (weaponImages[messageIcons[0]].getHeight() / 2 > boxHalfHeight) {
              boxHalfHeight = weaponImages[messageIcons[0]].getHeight() / 2;
            }
            boxHalfWidth += 3 + weaponImages[messageIcons[0]].getWidth() / 2;
          }
          boxHalfHeight += Dialog.marginHeight() / 2;
          boxHalfWidth += Dialog.marginWidth() / 2;
          // Slot 0 names a tank, so the camera pans to it while the message is shown.
          if ((messageTanks[0] >= 0) && (messageTanks[0] < tanks.length)) {
            centerOnTank(messageTanks[0]);
          }
          return true;
        }
        return false;
      }
      // Starting from idle, the box grows from the bare margin size over one second.
      messageState = 1;
      messageTimer = 1.0F;
      startHalfHeight = Dialog.marginHeight() / 2;
      startHalfWidth = Dialog.marginWidth() / 2;
      boxHalfHeight = Fonts.hudFont.height / 2;
      boxHalfWidth = Fonts.hudFont.stringWidth(messageTexts[0]) / 2;
      if (messageIcons[0] >= 0)
      {
        iconWidth = weaponImages[messageIcons[0]].getWidth();
        if (weaponImages[messageIcons[0]].getHeight() / 2 > boxHalfHeight) {
          boxHalfHeight = weaponImages[messageIcons[0]].getHeight() / 2;
        }
        boxHalfWidth += 3 + weaponImages[messageIcons[0]].getWidth() / 2;
      }
      // startHalf already holds half the margins here, so this adds the same padding as the other
      // branches.
      boxHalfHeight += startHalfHeight;
      boxHalfWidth += startHalfWidth;
      if ((messageTanks[0] >= 0) && (messageTanks[0] < tanks.length)) {
        centerOnTank(messageTanks[0]);
      }
      return true;
    }
  }
  
  /**
   * Steps and draws the message box each frame under messageLock. State 1 grows the box, state 2
   * shows slot 0 for its duration and then shifts the queue, and state 3 shrinks the box and
   * restores the camera.
   */
  private void drawMessages(Graphics g, float dt)
  {
    synchronized (messageLock)
    {
      if (messageState != 4) {
        switch (messageState)
        {
        case 1: 
        {
          // The grow timer runs from 1 s down to 0. grow = 1 - easing(8, remaining) moves the size
          // from startHalf to boxHalf, and the remaining time is clamped so a late frame does not
          // overshoot.
          float remaining = messageTimer - dt;
          messageTimer = remaining;
          float clamped = remaining;
          if (remaining < 0.0F) {
            clamped = 0.0F;
          }
          float grow = 1.0F - TankGame.easing(8, clamped);
          int halfWidth = (int)(startHalfWidth + grow * (boxHalfWidth - startHalfWidth));
          int halfHeight = (int)(startHalfHeight + grow * (boxHalfHeight - startHalfHeight));
          Dialog.drawPanel(g, GameScreen.screenWidth / 2 - halfWidth, GameScreen.screenHeight / 4 - halfHeight, 2 * halfWidth, 2 * halfHeight);
          // When the grow ends, the show timer is loaded with slot 0's duration in seconds; 1500
          // ms becomes 1.5.
          if (messageTimer < 0.0F)
          {
            messageState = 2;
            messageTimer = messageDurations[0] / 1000.0F;
          }
          break;
        }
        case 2: 
          // Display time does not count down while the camera is still panning to the message's
          // tank, so the message lasts its full duration after the view arrives.
          if (!isCameraPanning(false)) {
            messageTimer -= dt;
          }
          if (messageTimer < 0.0F)
          {
            // Shifts every entry left by one. The loop stops after copying the terminating null
            // into the last used slot, so the queue stays packed.
            for (int i = 0; messageTexts[i] != null; i++)
            {
              messageTexts[i] = messageTexts[(i + 1)];
              messageDurations[i] = messageDurations[(i + 1)];
              messageIcons[i] = messageIcons[(i + 1)];
              messageTanks[i] = messageTanks[(i + 1)];
            }
            // Another message follows. Its box size is computed the same way as in queueMessage,
            // and the camera moves to its tank if it names one.
            if (messageTexts[0] != null)
            {
              startHalfHeight = boxHalfHeight;
              startHalfWidth = boxHalfWidth;
              messageTimer = messageDurations[0] / 1000.0F;
              boxHalfHeight = Fonts.hudFont.height / 2;
              boxHalfWidth = Fonts.hudFont.stringWidth(messageTexts[0]) / 2;
              if (messageIcons[0] >= 0)
              {
                iconWidth = weaponImages[messageIcons[0]].getWidth();
                if (weaponImages[messageIcons[0]].getHeight() / 2 > boxHalfHeight) {
                  boxHalfHeight = weaponImages[messageIcons[0]].getHeight() / 2;
                }
                boxHalfWidth += 3 + weaponImages[messageIcons[0]].getWidth() / 2;
              }
              boxHalfHeight += Dialog.marginHeight() / 2;
              boxHalfWidth += Dialog.marginWidth() / 2;
              if ((messageTanks[0] >= 0) && (messageTanks[0] < tanks.length)) {
                centerOnTank(messageTanks[0]);
              }
            }
            else
            {
              // The queue is empty, so the box shrinks for one second.
              messageState = 3;
              messageTimer = 1.0F;
            }
          }
          Dialog.drawPanel(g, GameScreen.screenWidth / 2 - boxHalfWidth, GameScreen.screenHeight / 4 - boxHalfHeight, 2 * boxHalfWidth, 2 * boxHalfHeight);
          if (messageTexts[0] != null)
          {
            int textX = GameScreen.screenWidth / 2;
            if (messageIcons[0] >= 0)
            {
              // With an icon, the text moves left by half the icon width plus 3, and the icon sits
              // 8 pixels in from the box's right edge.
              textX -= iconWidth / 2 + 3;
              g.drawImage(weaponImages[messageIcons[0]], GameScreen.screenWidth / 2 + boxHalfWidth - 8 - iconWidth, GameScreen.screenHeight / 4 - boxHalfHeight + 5, 0);
            }
            Fonts.hudFont.drawString(g, messageTexts[0], textX, GameScreen.screenHeight / 4 - Fonts.hudFont.height / 2, 2);
          }
          break;
        case 3: 
        {
          // The shrink scales both half sizes by easing(8, timer) as the timer falls from 1 to 0.
          messageTimer -= dt;
          if (messageTimer < 0.0F)
          {
            messageState = 4;
            messageTimer = 0.0F;
            // The camera is restored only if a message moved it; otherwise a pan to the same
            // position is not started.
            if ((savedCameraX == targetCameraX) && (savedCameraY == targetCameraY)) {
              break;
            }
            moveCamera(savedCameraX, savedCameraY);
            break;
          }
          float shrink = TankGame.easing(8, messageTimer);
          int halfWidth = (int)(shrink * boxHalfWidth);
          int halfHeight = (int)(shrink * boxHalfHeight);
          Dialog.drawPanel(g, GameScreen.screenWidth / 2 - halfWidth, GameScreen.screenHeight / 4 - halfHeight, 2 * halfWidth, 2 * halfHeight);
          break;
        }
        }
      }
    }
  }
  
  /**
   * States 2, 5 and 6 draw the menu. While it is open, held direction keys do nothing and
   * updateBattle is paused.
   */
  private static boolean isInMenu()
  {
    return (hudState == 2) || (hudState == 5) || (hudState == 6);
  }
  
  /**
   * Moves the menu highlight right. Coming from the hidden state it starts at the current
   * viewMode, so the first press highlights the next mode. Outside campaign mode item 4 is
   * skipped, and 5 wraps to 1. With viewMode 3 outside campaign the sequence is 4, then 5, then 1.
   */
  private void nextMenuItem()
  {
    if (hudState == 4) {
      menuItem = viewMode;
    }
    hudState = 5;
    menuItem += 1;
    if ((menuItem == 4) && (CampaignScreen.gameMode != 1)) {
      menuItem = 5;
    }
    if (menuItem > 5) {
      menuItem = 1;
    }
  }
  
  /**
   * Releasing the menu key starts a 0.75-second countdown, after which drawMenu commits the
   * highlighted item.
   */
  private static void releaseMenuKey()
  {
    if (hudState == 5)
    {
      hudState = 2;
      hudTimer = 0.75F;
    }
  }
  
  /**
   * Acts on a committed menu item. Item 4 opens the campaign task dialog (mode 6). Item 5 asks the
   * surrender question with pendingAction 17. Items 1 to 3 switch viewMode, and leaving driving
   * mode finishes the drive.
   */
  private void handleMenuSelect(int item)
  {
    if (item == 4)
    {
      mapVisible = false;
      // The active campaign dialog is replaced only when there is none or it is in neither task
      // mode 6 nor 7.
      if ((CampaignScreen.activeDialog == null) || ((CampaignScreen.activeDialog.getMode() != 6) && (CampaignScreen.activeDialog.getMode() != 7))) {
        CampaignScreen.setDialog(6);
      }
      CampaignScreen.activeDialog.open(6, 0);
      CampaignScreen.hasDialog = true;
      TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
      return;
    }
    if (item == 5)
    {
      CampaignScreen.pendingAction = 17;
      TankGame.gameScreen.createDialogWithOptions("Przerwa w boju?", GameScreen.SURRENDER_OPTIONS);
      return;
    }
    viewMode = item;
    if (driving)
    {
      driving = false;
      finishDriving();
    }
  }
  
  /**
   * Draws the mode menu panel at (53, 86). While the menu is in state 2, it also counts down
   * hudTimer and commits the highlighted item at zero.
   */
  private void drawMenu(Graphics g, float dt)
  {
    if (isInMenu())
    {
      Dialog.drawPanel(g, 53, 86, 186, 54);
      
      g.translate(53, 86);
      // Icons are 31 pixels apart starting at x = 20; the highlight frame sits 3 pixels to the
      // left at 17 + (item - 1) * 31.
      g.drawImage(menuFireIcon, 20, -2, 0);
      g.drawImage(menuMoveIcon, 51, -2, 0);
      g.drawImage(menuCameraIcon, 82, -2, 0);
      if (CampaignScreen.gameMode == 1)
      {
        g.drawImage(menuRankIcon, 113, -2, 0);
        g.drawImage(menuExitIcon, 144, -2, 0);
      }
      else
      {
        // Without the campaign item, exit takes the fourth slot at x = 113.
        g.drawImage(menuExitIcon, 113, -2, 0);
      }
      switch (menuItem)
      {
      case 1: 
        Fonts.labelFont.drawString(g, "Celowanie", 93, 39, 2);
        g.drawImage(selectIcon, 17 + (menuItem - 1) * 31, 5, 0);
        break;
      case 2: 
        Fonts.labelFont.drawString(g, "Je\u017cdzenie", 93, 39, 2);
        g.drawImage(selectIcon, 17 + (menuItem - 1) * 31, 5, 0);
        break;
      case 3: 
        Fonts.labelFont.drawString(g, "Kamera", 93, 39, 2);
        g.drawImage(selectIcon, 17 + (menuItem - 1) * 31, 5, 0);
        break;
      case 4: 
        Fonts.labelFont.drawString(g, "Zadania", 93, 39, 2);
        g.drawImage(selectIcon, 17 + (menuItem - 1) * 31, 5, 0);
        break;
      case 5: 
        Fonts.labelFont.drawString(g, "Wyj\u015bcie", 93, 39, 2);
        if (CampaignScreen.gameMode == 1) {
          g.drawImage(selectIcon, 17 + (menuItem - 1) * 31, 5, 0);
        } else {
          // Item 5 outside campaign mode uses the fourth slot: 17 + (5 - 2) * 31 = 110, matching
          // the exit icon at 113.
          g.drawImage(selectIcon, 17 + (menuItem - 2) * 31, 5, 0);
        }
        break;
      }
      g.translate(-53, -86);
      // Only state 2 counts down. In state 5 the key is still held, and state 6 waits for the
      // select key in onKeyPressed.
      if ((hudState != 5) && (hudState != 6)) {
        if ((hudTimer -= dt) <= 0.0F)
        {
          hudState = 4;
          handleMenuSelect(menuItem);
        }
      }
    }
  }
  
  /**
   * Opens the menu from outside key handling, for example after a dialog is dismissed. A negative
   * item keeps the current highlight.
   */
  static void activateMenu(int item)
  {
    hudState = 6;
    hudTimer = 0.75F;
    if (item >= 0) {
      menuItem = item;
    }
  }
  
  /**
   * Builds the height map from key heights 20 columns apart, linearly interpolated. Each key moves
   * a random amount from the previous one, using randomInt(80) - 40, clamped to 0..230, and 20 is
   * added to every column.
   */
  private static void generateTerrain()
  {
    int base = TankGame.randomInt(230);
    float slope = 0.0F;
    for (int k = 0; k < 800; k++)
    {
      if (k % 20 == 0)
      {
        int value = base + TankGame.randomInt(80) - 40;
        if (value < 0) {
          value = 0;
        }
        if (value > 230) {
          value = 230;
        }
        slope = (value - base) / 20.0F;
        base = value;
      }
      // At the first column of a segment this gives 20 plus the old key, and it rises by slope per
      // column toward 20 plus the new key. Keys 100 then 140 give slope 2, and columns 0, 10 and
      // 19 of the segment become 120, 140 and 158.
      terrainHeights[k] = (20 + (int)Math.floor(base - slope * (20 - k % 20)));
    }
  }
  
  /**
   * Four passes of a 5-column moving average. Each pass keeps the unmodified values of the two
   * previous columns, so every new value averages the pass's input rather than values already
   * smoothed in the same pass.
   */
  private static void smoothTerrain()
  {
    for (int pass = 1; pass < 5; pass++)
    {
      int beforePrevious = terrainHeights[0];
      int previous = terrainHeights[1];
      for (int j = 2; j < 798; j++)
      {
        int current = terrainHeights[j];
        terrainHeights[j] = ((previous + beforePrevious + current + terrainHeights[(j + 1)] + terrainHeights[(j + 2)]) / 5);
        if (terrainHeights[j] < 0) {
          terrainHeights[j] = 0;
        }
        beforePrevious = previous;
        previous = current;
      }
    }
    // The outer two columns at each end are outside the 5-wide window, so they copy their nearest
    // smoothed neighbour.
    terrainHeights[0] = terrainHeights[2];
    terrainHeights[1] = terrainHeights[2];
    
    terrainHeights[799] = terrainHeights[797];
    terrainHeights[798] = terrainHeights[797];
  }
  
  /**
   * Returns every materialised column to the spare pool, so the whole map is described by
   * terrainHeights again. This is needed after new heights are generated, because old columns
   * would otherwise hide them.
   */
  private static void recycleColumns()
  {
    for (int z = 0; z < 800; z++) {
      if (terrainColumns[z] != null)
      {
        spareColumns[(spareColumnCount++)] = terrainColumns[z];
        terrainColumns[z] = null;
      }
    }
  }
  
  /**
   * Makes a column's byte array agree with the current tanks and shields. Out-of-range columns are
   * ignored. A new column is filled from terrainHeights; an existing one first has its tank and
   * shield marks removed. Both then get fresh shield circles and tank pixels from all living
   * tanks.
   */
  private static void ensureColumn(int column)
  {
    if ((column < 0) || (column >= 800)) {
      return;
    }
    if (terrainColumns[column] == null)
    {
      if (spareColumnCount > 0)
      {
        spareColumnCount -= 1;
        terrainColumns[column] = spareColumns[spareColumnCount];
      }
      else
      {
        terrainColumns[column] = new byte[600];
      }
      for (int c = 0; c < 600; c++) {
        // Rows up to and including the height are ground, matching getTerrainCell for columns
        // without an array.
        if (c <= terrainHeights[column]) {
          terrainColumns[column][c] = 1;
        } else {
          terrainColumns[column][c] = 0;
        }
      }
    }
    else
    {
      // Removing the marks gives back the underlying cell: shielded air (3) becomes air, shielded
      // ground (4) becomes ground, and tank pixels (2) become air.
      for (int c = 0; c < 600; c++) {
        if (terrainColumns[column][c] == 3) {
          terrainColumns[column][c] = 0;
        } else if (terrainColumns[column][c] == 4) {
          terrainColumns[column][c] = 1;
        } else if (terrainColumns[column][c] == 2) {
          terrainColumns[column][c] = 0;
        }
      }
    }
    for (int v = 0; v < tanks.length; v++) {
      if (tanks[v].hp > 0)
      {
        // The shield circle has radius 14 around the hull's centre, at 10 pixels right of and
        // above posX and posY.
        int ly = tanks[v].posY + 10;
        if (WeaponTable.isShieldPowered(tanks[v].shieldOn))
        {
          int distance = Math.abs(column - (tanks[v].posX + 10));
          // At exactly distance 14 the circle touches this column in only the centre row.
          if ((distance == 14) && (ly < 600) && (ly >= 0))
          {
            if (terrainColumns[column][ly] == 0) {
              terrainColumns[column][ly] = 3;
            } else if (terrainColumns[column][ly] == 1) {
              terrainColumns[column][ly] = 4;
            }
          }
          if (distance < 14)
          {
            // Half the vertical chord of the circle, sqrt(14*14 - d*d). A distance of 10 gives
            // (int)sqrt(96) = 9, so rows ly-9 to ly+9 are marked.
            int half = (int)Math.sqrt(196 - distance * distance);
            for (int k = 0; k <= half; k++)
            {
              if ((ly + k < 600) && (ly + k >= 0))
              {
                // Shield marks keep what lies underneath (3 over air, 4 over ground), so removing
                // the marks later gives back the same terrain.
                if (terrainColumns[column][(ly + k)] == 0) {
                  terrainColumns[column][(ly + k)] = 3;
                } else if (terrainColumns[column][(ly + k)] == 1) {
                  terrainColumns[column][(ly + k)] = 4;
                }
              }
              if ((ly - k < 600) && (ly - k >= 0))
              {
                if (terrainColumns[column][(ly - k)] == 0) {
                  terrainColumns[column][(ly - k)] = 3;
                } else if (terrainColumns[column][(ly - k)] == 1) {
                  terrainColumns[column][(ly - k)] = 4;
                }
              }
            }
          }
        }
        // Hull pixels in this column are copied as tank cells (2). Only pixels with alpha of at
        // least 128 count, so transparent corners stay terrain.
        if ((tanks[v].posX <= column) && (tanks[v].posX + 20 > column))
        {
          if (tanks[v].hp > 0) {
            tanks[v].hullImage.getRGB(pixelColumn, 0, 1, column - tanks[v].posX, 0, 1, 20);
          } else {
            Unit.wreckImage.getRGB(pixelColumn, 0, 1, column - tanks[v].posX, 0, 1, 20);
          }
          for (int k = 0; k < 20; k++)
          {
            // Image row 0 is the top of the hull while terrain rows count upward, so image row 19
            // - k belongs to terrain row posY + k.
            int alpha = pixelColumn[(19 - k)] >>> 24;
            if ((tanks[v].posY + k < 600) && (alpha >= 128)) {
              terrainColumns[column][(tanks[v].posY + k)] = 2;
            }
          }
        }
      }
    }
  }
  
  /**
   * Redraws tank and shield marks in every materialised column after tanks move or shields change.
   * Columns without an array have no marks to update.
   */
  public static void refreshColumns()
  {
    for (int z = 0; z < 800; z++) {
      if (terrainColumns[z] != null) {
        ensureColumn(z);
      }
    }
  }
  
  /**
   * Writes one terrain cell. Coordinates outside the map are ignored, and the column is
   * materialised first if needed. Cells holding tank or shield marks (2, 3, 4) are never
   * overwritten, so explosions and soil movement go around tanks and shields.
   */
  private static void setTerrainCell(int x, int y, byte value)
  {
    if ((x < 0) || (y < 0) || (x >= 800) || (y >= 600)) {
      return;
    }
    if (terrainColumns[x] == null) {
      ensureColumn(x);
    }
    if ((terrainColumns[x][y] == 2) || (terrainColumns[x][y] == 3) || (terrainColumns[x][y] == 4)) {
      return;
    }
    terrainColumns[x][y] = value;
  }
  
  /**
   * Reads one cell without materialising the column. Anything outside the map reads as air, and a
   * column without an array reads as ground up to its height.
   */
  public static byte getTerrainCell(int x, int y)
  {
    if ((x < 0) || (x >= 800) || (y < 0) || (y >= 600)) {
      return 0;
    }
    if (terrainColumns[x] != null) {
      return terrainColumns[x][y];
    }
    if (terrainHeights[x] >= y) {
      return 1;
    }
    return 0;
  }
  
  /**
   * Sets a vertical span of rows cy-halfWidth to cy+halfWidth in column cx+baseRow, and in the
   * mirror column cx-baseRow unless baseRow is 0, so the centre column is not written twice.
   */
  private static void fillSpan(int cx, int cy, int baseRow, int halfWidth, byte value)
  {
    for (int j = -halfWidth; j <= halfWidth; j++)
    {
      setTerrainCell(cx + baseRow, cy + j, value);
      if (baseRow != 0) {
        setTerrainCell(cx - baseRow, cy + j, value);
      }
    }
  }
  
  /**
   * Fills a disk with value using a midpoint circle walk. At each step columns cx±radius get a
   * span of height ±i, and columns cx±i get a span of ±radius, which together cover the disk. With
   * radius 2 this fills columns cx-1 to cx+1 over rows cy-2 to cy+2, plus cells (cx±2, cy).
   */
  public static void fillCircle(int cx, int cy, int radius, byte value)
  {
    int decision = -radius;
    int i = 0;
    boolean midpoint = true;
    while (radius >= i)
    {
      // Spans at the current radius are drawn only on the first step after the radius shrinks, so
      // the same outer columns are not written again while i grows.
      if (midpoint) {
        fillSpan(cx, cy, radius, i, value);
      }
      if (radius != i) {
        fillSpan(cx, cy, i, radius, value);
      }
      midpoint = false;
      // The decision value adds 2i+1 as i grows and subtracts 2 * radius when the radius shrinks,
      // tracking whether the point (radius, i) has moved outside the circle.
      decision += i;
      i++;
      decision += i;
      if (decision >= 0)
      {
        radius--;
        midpoint = true;
        
        decision -= radius;
        decision -= radius;
      }
    }
  }
  
  /**
   * Exchanges two cells through getTerrainCell and setTerrainCell, so tank and shield cells on
   * either side keep their value.
   */
  private static void swapTerrainCells(int ax, int ay, int bx, int by)
  {
    byte tmp = getTerrainCell(ax, ay);
    setTerrainCell(ax, ay, getTerrainCell(bx, by));
    setTerrainCell(bx, by, tmp);
  }
  
  /**
   * Same span pattern as fillSpan, but it exchanges each cell around (x1, y1) with the cell at the
   * same offset around (x2, y2).
   */
  private static void swapSpan(int x1, int y1, int x2, int y2, int baseRow, int halfWidth)
  {
    for (int j = -halfWidth; j <= halfWidth; j++)
    {
      swapTerrainCells(x1 + baseRow, y1 + j, x2 + baseRow, y2 + j);
      if (baseRow != 0) {
        swapTerrainCells(x1 - baseRow, y1 + j, x2 - baseRow, y2 + j);
      }
    }
  }
  
  /**
   * Exchanges the disk of terrain around (x1, y1) with the disk around (x2, y2), using the same
   * midpoint walk and decision steps as fillCircle.
   */
  public static void swapCircle(int x1, int y1, int x2, int y2, int radius)
  {
    int decision = -radius;
    int i = 0;
    boolean midpoint = true;
    while (radius >= i)
    {
      if (midpoint) {
        swapSpan(x1, y1, x2, y2, radius, i);
      }
      if (radius != i) {
        swapSpan(x1, y1, x2, y2, i, radius);
      }
      midpoint = false;
      decision += i;
      i++;
      decision += i;
      if (decision >= 0)
      {
        radius--;
        midpoint = true;
        
        decision -= radius;
        decision -= radius;
      }
    }
  }
  
  /**
   * Adds ground along a line that always steps one row up and sometimes one column right. It
   * expects y2 > y1 and 0 <= dx <= dy; with y2 <= y1 only the start cell is set. From (0,0) to
   * (1,3) it marks (0,0), (0,1), (1,2) and (1,3).
   */
  public static void drawTerrainLine(int x1, int y1, int x2, int y2)
  {
    int dy = y2 - y1;
    int dx = x2 - x1;
    int accumulator = 2 * dx - dy;
    int verticalStep = 2 * dx;
    int diagonalStep = 2 * (dx - dy);
    int yi = y1;
    int xi = x1;
    setTerrainCell(x1, y1, (byte)1);
    while (yi < y2)
    {
      // A negative accumulator means the line is still left of the next column, so only y
      // advances. Otherwise it moves diagonally and the accumulator drops by 2*(dy-dx).
      if (accumulator < 0)
      {
        accumulator += verticalStep;
        yi++;
      }
      else
      {
        accumulator += diagonalStep;
        yi++;
        xi++;
      }
      setTerrainCell(xi, yi, (byte)1);
    }
  }
  
  /**
   * Shows the campaign dialog again if one was open when the battle was left.
   */
  public final synchronized void resumeBattle()
  {
    if (CampaignScreen.hasDialog) {
      TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
    }
  }
  
  /**
   * Stops frame updates; paintContent skips both the update and the drawing while running is
   * false.
   */
  public final synchronized void pauseBattle()
  {
    running = false;
  }
  
  /**
   * Starts a new battle, or picks up a loaded one when resumed is set. It holds storeLock so
   * saving cannot run during setup. A fresh battle gets new terrain, reset tanks, a
   * non-overlapping placement on flattened ground, new wind and the opening message, and begins in
   * phase 9. A resumed battle keeps its loaded state.
   */
  public final synchronized void startBattle()
  {
    // Shell keeps one trail length per tank, so the array is rebuilt whenever the number of tanks
    // changes.
    if ((Shell.trailLengths == null) || (Shell.trailLengths.length != tanks.length)) {
      Shell.trailLengths = new int[tanks.length];
    }
    synchronized (TankGame.instance.storeLock)
    {
      if (!resumed)
      {
        hintShown = false;
        CampaignScreen.hasDialog = false;
        generateTerrain();
        smoothTerrain();
        recycleColumns();
        int bestDistance = 0;
        int bestPoint = 100;
        for (int t = 0; t < tanks.length; t++)
        {
          tanks[t].resetForBattle();
          // Armor technology raises max hp from 100 to 180, and shield technology raises shield
          // capacity from 200 to 300.
          if (tanks[t].findWeapon(WeaponTable.W_TECH_ARMOR) >= 0) {
            tanks[t].maxHp = 180;
          } else {
            tanks[t].maxHp = 100;
          }
          if (tanks[t].findWeapon(WeaponTable.W_TECH_SHIELDS) >= 0) {
            tanks[t].shieldMax = 300;
          } else {
            tanks[t].shieldMax = 200;
          }
          tanks[t].hp = tanks[t].maxHp;
          tanks[t].airHit = false;
          tanks[t].killOrder = -1;
          int start;
          // The first tank starts from 30 + randomInt(100), the last from 750 - randomInt(100),
          // and the others anywhere from 30 + randomInt(720).
          if (t == 0) {
            start = 30 + TankGame.randomInt(100);
          } else if (t == tanks.length - 1) {
            start = 750 - TankGame.randomInt(100);
          } else {
            start = 30 + TankGame.randomInt(720);
          }
          boolean found = false;
          for (int k = 0; k < t; k++) {
            // A start closer than 45 columns to an earlier tank counts as a collision and triggers
            // the retry loop.
            if (Math.abs(start - tanks[k].posX) < 45)
            {
              bestDistance = Math.abs(start - tanks[k].posX);
              bestPoint = start;
              found = true;
              break;
            }
          }
          int attempts = 0;
          // Up to 75 retries. After 25 of them, odd-numbered attempts stop drawing randomly and
          // shift the start by 40 columns, down above 600 or between 200 and 400, up otherwise.
          // Even-numbered attempts draw a new random start.
          while ((found) && (attempts++ < 75))
          {
            if ((attempts > 25) && (attempts % 2 == 1)) {
              if (start > 600) {
                start -= 40;
              } else if (start > 400) {
                start += 40;
              } else if (start > 200) {
                start -= 40;
              } else {
                start += 40;
              }
            }
            else {
              start = 30 + TankGame.randomInt(720);
            }
            found = false;
            for (int k = 0; k < t; k++) {
              if (Math.abs(start - tanks[k].posX) < 45)
              {
                if (bestDistance < Math.abs(start - tanks[k].posX))
                {
                  bestDistance = Math.abs(start - tanks[k].posX);
                  bestPoint = start;
                }
                found = true;
                
                break;
              }
            }
          }
          // If every retry still collides, the tank goes to the recorded best point, or to column
          // 100 if no collision distance beat the stored one.
          if ((attempts >= 75) || (found)) {
            start = bestPoint;
          }
          int column = start;
          long total = 0L;
          int count = 0;
          // flatten the ground under the tank
          for (int k = -2; k < 22; k++) {
            if ((k + column >= 0) && (k + column < 800))
            {
              total += terrainHeights[(k + column)];
              count++;
            }
          }
          if (count > 0) {
            total /= count;
          }
          for (int k = -2; k < 22; k++) {
            if ((k + column >= 0) && (k + column < 800)) {
              terrainHeights[(k + column)] = (int)total;
            }
          }
          tanks[t].placeAt(start);
          if (tanks[t].aimer != null) {
            tanks[t].aimer.stop();
          }
        }
        currentTankIndex = 0;
        skipState = 0;
        // Draws wind from randomInt(2 * limit + 1) - limit; with a limit of 5 that is
        // randomInt(11) - 5.
        windSpeed = TankGame.randomInt(2 * CampaignScreen.windLimit + 1) - CampaignScreen.windLimit;
        if (windSpeed > CampaignScreen.windLimit) {
          windSpeed = CampaignScreen.windLimit;
        } else if (windSpeed < -CampaignScreen.windLimit) {
          windSpeed = -CampaignScreen.windLimit;
        }
        cameraX = 0;
        cameraY = 600 - (GameScreen.screenHeight - 20);
        moveCamera(cameraX, cameraY);
        viewMode = 1;
        pendingAction = 0;
        activeShell = null;
        rankCounter = 1;
        
        // Forcing the message state to idle before queueing makes the opening message start a
        // fresh grow animation.
        messageState = 4;
        queueMessage("Bitwa " + battleNumber + " z " + battleCount, 1500, -1, -1);
        
        resolveDeaths = false;
        quitRequested = false;
        // A plane position of 800 is off the map, so drawSupplyDrop draws no plane until
        // launchSupplyPlane runs.
        planeX = 800;
        planeHeight = 600;
        dropHeight = 600;
        supplyItem = 0;
        // Adding 1 keeps the random pick away from index 0, the player's tank, as long as
        // randomInt yields non-negative values.
        bonusTankIndex = (1 + TankGame.randomInt(tanks.length - 1));
        InputState.reset();
        cycleIndex = 0;
        // The aiming countdown starts at 10 seconds.
        jamTimer = 10.0F;
        for (int t = 0; t < tanks.length; t++) {
          tanks[t].damageTaken = 0;
        }
      }
      mapVisible = false;
      upHeld = false;
      downHeld = false;
      leftHeld = false;
      rightHeld = false;
      fireRequested = false;
      skipRequested = false;
      driving = false;
      lastFrameTime = System.currentTimeMillis();
      running = true;
      
      startTankIndex = TankGame.randomInt(tanks.length);
      if (resumed)
      {
        // load moved a phase 1 battle back by one tank, so nextTurn here returns to the saved
        // tank. Because resumed is still true, nextTurn does not drain shields, change wind or
        // reset the countdown.
        if (battlePhase == 1) {
          nextTurn();
        }
      }
      else
      {
        // Phase 9 walks every tank from index 0 to set up shields before the first shot. The
        // camera jumps to the starting tank with no pan, because camera and target are set
        // together.
        battlePhase = 9;
        centerOnTank(startTankIndex);
        cameraX = targetCameraX;
        cameraY = targetCameraY;
        
        requestedX = targetCameraX;
        requestedY = targetCameraY;
        // The camera then jumps to each tank that has item 28, so it ends on the last such tank,
        // where phase 9 may open its shield dialog.
        for (int t = 0; t < tanks.length; t++) {
          if (tanks[t].findWeapon(28) >= 0)
          {
            centerOnTank(t);
            cameraX = targetCameraX;
            cameraY = targetCameraY;
            
            requestedX = targetCameraX;
            requestedY = targetCameraY;
          }
        }
      }
      // Clears input left over from the previous screen, so a key held during the transition does
      // not act in the new battle.
      InputState.keyPressed = false;
      InputState.keyHeld = false;
      InputState.lastEvent = null;
      resumed = false;
    }
  }
  
  public final synchronized void stopBattle()
  {
    running = false;
    CampaignScreen.hasDialog = false;
  }
  
  /**
   * Gives the final ranks once the battle is over. Surviving tanks are sorted by hp, highest
   * first, with higher iq winning ties, and numbered on from rankCounter. Every value is then
   * turned into rankCounter - value. Example: A dies with rank 1 and the counter becomes 2;
   * survivors B (80 hp) and C (50 hp) get 2 and 3, and the counter becomes 4. The results are A =
   * 3, B = 2, C = 1.
   */
  private synchronized void awardRanks()
  {
    int activeCount = 0;
    for (int i = 0; i < tanks.length; i++) {
      if (tanks[i].hp > 0) {
        activeCount++;
      }
    }
    if (activeCount > 0)
    {
      int[] order = new int[activeCount];
      int index = 0;
      for (int i = 0; i < tanks.length; i++) {
        if (tanks[i].hp > 0) {
          order[(index++)] = i;
        }
      }
      for (int i = 0; i < order.length - 1; i++) {
        for (int j = i + 1; j < order.length; j++) {
          if ((tanks[order[i]].hp < tanks[order[j]].hp) || ((tanks[order[i]].hp == tanks[order[j]].hp) && (tanks[order[i]].iq < tanks[order[j]].iq)))
          {
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
          }
        }
      }
      for (int i = 0; i < order.length; i++) {
        tanks[order[i]].killOrder = (rankCounter++);
      }
    }
    for (int i = 0; i < tanks.length; i++) {
      tanks[i].killOrder = (rankCounter - tanks[i].killOrder);
    }
    // Opens the summary dialog (mode 2). The first time ever, hint bit 0x20 is set and saved, and
    // a hint dialog is shown instead; the summary then appears through the hasDialog check at the
    // end of updateBattle.
    CampaignScreen.setDialog(2);
    CampaignScreen.activeDialog.open(2, 0);
    CampaignScreen.hasDialog = true;
    if ((TankGame.instance.hintFlags & 0x20) == 0)
    {
      TankGame.instance.hintFlags += 32;
      TankGame.instance.saveGame();
      TankGame.gameScreen.createDialog(" Okno podsumowuj\u0105ce po bitwie poka\u017ce Ci ile kaski zdoby\u0142e\u015b. Im d\u0142u\u017cej przetrwasz na polu bitwy tym wi\u0119ksze b\u0119d\u0105 Twoje \u0142upy. Kto umiera pierwszy nie dostaje nic, kto schodzi z pola niepokonany - zgarnia najwi\u0119cej. Proste, prawda? ");
      return;
    }
    TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
  }
  
  /**
   * Places a text popup that lasts duration milliseconds. With type 2, x is a tank index and y is
   * ignored when drawing. A type 2 slot already attached to the same tank is reused, so its text
   * is replaced; otherwise the first free slot is used, or if all ten are busy the one with the
   * least time left.
   */
  public final void addPopup(int x, int y, byte type, String text, int duration)
  {
    int slot = -1;
    int tankSlot = -1;
    for (int i = 0; i < 10; i++)
    {
      // A matching tank slot is only seen if it comes before the first free slot, because the scan
      // stops at that free slot.
      if ((popupTypes[i] == 2) && (tankSlot == -1) && (popupX[i] == x)) {
        tankSlot = i;
      }
      if (popupTypes[i] == 0)
      {
        slot = i;
        break;
      }
      if ((slot == -1) || (popupTimers[slot] > popupTimers[i])) {
        slot = i;
      }
    }
    if (slot == -1) {
      return;
    }
    if (tankSlot >= 0) {
      slot = tankSlot;
    }
    popupX[slot] = x;
    popupY[slot] = y;
    popupTimers[slot] = duration;
    // Converts milliseconds to seconds; 3000 becomes 3.0.
    popupTimers[slot] /= 1000.0F;
    popupTexts[slot] = text;
    popupTypes[slot] = type;
  }
  
  /**
   * Draws each popup over a black strip as wide as its text. Graphics is already translated so
   * that world row y is at screen row -y. Tank-attached popups are placed 35 pixels above the
   * 20-pixel hull on every frame, so they move with the tank.
   */
  private void drawPopups(Graphics g)
  {
    for (int i = 0; i < 10; i++) {
      if (popupTypes[i] != 0)
      {
        int x = 0;
        int y = -200;
        switch (popupTypes[i])
        {
        case 1: 
          x = popupX[i];
          y = popupY[i];
          break;
        case 2: 
          x = tanks[popupX[i]].posX + 10;
          y = tanks[popupX[i]].posY + 20 + 35;
          break;
        }
        g.setColor(0);
        int width = Fonts.hudFont.stringWidth(popupTexts[i]);
        g.fillRect(x + -width / 2, -y, width + 1, Fonts.hudFont.height);
        Fonts.hudFont.drawString(g, popupTexts[i], x, -y, 2);
      }
    }
  }
  
  /**
   * Tells whether the camera is in a pan, and with update set, also keeps the pan latch up to
   * date. An idle camera only starts a pan when the requested position is more than 100 pixels
   * away horizontally or 50 vertically and the target differs. Smaller requests inside this dead
   * zone do not move it. A running pan stays latched until the camera has rested on its target for
   * 5 frames.
   */
  private static boolean isCameraPanning(boolean update)
  {
    boolean moving;
    if (cameraPanning)
    {
      moving = (targetCameraX != cameraX) || (targetCameraY != cameraY);
      if (update)
      {
        if (!moving) {
          stillFrames++;
        } else {
          stillFrames = 0;
        }
        // Five still frames in a row release the latch; one moving frame resets the count.
        if (stillFrames > 4) {
          cameraPanning = moving;
        }
      }
      if (cameraPanning) {
        moving = true;
      }
    }
    else
    {
      moving = ((Math.abs(requestedX - cameraX) > 100) || (Math.abs(requestedY - cameraY) > 50)) && ((targetCameraX != cameraX) || (targetCameraY != cameraY));
      if (update)
      {
        if (moving) {
          stillFrames = 0;
        }
        cameraPanning = moving;
      }
      if (cameraPanning) {
        moving = true;
      }
    }
    return moving;
  }
  
  /**
   * Sets the camera target clamped to the map. During a pan, a request within 10 pixels
   * (horizontal plus vertical distance) of the current camera is applied at once with no easing,
   * which lets a followed shell be tracked smoothly. Otherwise only the target changes, and
   * paintContent eases toward it.
   */
  public static void moveCamera(int x, int y)
  {
    requestedX = x;
    requestedY = y;
    if ((Math.abs(cameraX - x) + Math.abs(cameraY - y) < 10) && (cameraPanning))
    {
      targetCameraX = x;
      targetCameraY = y;
      if (targetCameraX < 0) {
        targetCameraX = 0;
      }
      if (targetCameraY < 0) {
        targetCameraY = 0;
      }
      // The vertical limit keeps the lowest view at 600 - (screenHeight - 20). The horizontal
      // limit is 800 - (screenWidth - 29), because drawTerrain covers only screenWidth - 29
      // columns; a 320-pixel-wide screen allows at most 509.
      if (targetCameraY > 600 - (GameScreen.screenHeight - 20)) {
        targetCameraY = 600 - (GameScreen.screenHeight - 20);
      }
      if (targetCameraX > 800 - (GameScreen.screenWidth - 29)) {
        targetCameraX = 800 - (GameScreen.screenWidth - 29);
      }
      if ((targetCameraX != cameraX) || (targetCameraY != cameraY))
      {
        stillFrames = 0;
        cameraX = targetCameraX;
        cameraY = targetCameraY;
        return;
      }
    }
    else
    {
      // A new pan records its start point and restarts its progress. A retarget during a running
      // pan keeps both, so the easing continues from where it is.
      if (!isCameraPanning(false))
      {
        panStartX = cameraX;
        panStartY = cameraY;
        panProgress = 0.0F;
      }
      targetCameraX = x;
      targetCameraY = y;
      if (targetCameraX < 0) {
        targetCameraX = 0;
      }
      if (targetCameraY < 0) {
        targetCameraY = 0;
      }
      if (targetCameraY > 600 - (GameScreen.screenHeight - 20)) {
        targetCameraY = 600 - (GameScreen.screenHeight - 20);
      }
      if (targetCameraX > 800 - (GameScreen.screenWidth - 29)) {
        targetCameraX = 800 - (GameScreen.screenWidth - 29);
      }
    }
  }
  
  /**
   * Converts a tank's world position, measured upward, into a camera offset measured from the top.
   * A tank at posY 150 on a 240-pixel screen gives Y = 600 - 150 - 120 = 330, and X is posX minus
   * half the screen width. Invalid indexes are ignored.
   */
  public static void centerOnTank(int index)
  {
    if ((index >= 0) && (index < tanks.length)) {
      moveCamera(tanks[index].posX - GameScreen.screenWidth / 2, 600 - tanks[index].posY - (int)(GameScreen.screenHeight * 0.5F));
    }
  }
  
  /**
   * Moves the camera with the leading shell while it is over the map. A focus point set on the
   * shell takes priority. Otherwise the view follows the shell down but not up; a rising shell
   * only lifts the view when the ground under it would drop below the bottom quarter of the
   * screen.
   */
  private void followShell()
  {
    if ((activeShell != null) && (activeShell.x >= 0) && (activeShell.x < 800))
    {
      if ((activeShell.focusX >= 0) && (activeShell.focusY >= 0))
      {
        int focusX = activeShell.focusX;
        int focusY = 600 - activeShell.focusY - (int)(GameScreen.screenHeight * 0.5F);
        moveCamera(focusX - GameScreen.screenWidth / 2, focusY);
        return;
      }
      int shellX = activeShell.x;
      int shellY = activeShell.y;
      int viewY = 600 - shellY - (int)(GameScreen.screenHeight * 0.5F);
      // A larger Y means a lower view, so a centring offset at or beyond the current target means
      // the shell is level with or below the view centre.
      if (viewY >= targetCameraY)
      {
        moveCamera(shellX - GameScreen.screenWidth / 2, viewY);
        return;
      }
      // Camera offset that puts the ground under the shell a quarter screen above the bottom of
      // the screen.
      int groundY = 600 - (terrainHeights[shellX] + GameScreen.screenHeight / 4);
      if (groundY < targetCameraY)
      {
        moveCamera(shellX - GameScreen.screenWidth / 2, groundY);
        return;
      }
      moveCamera(shellX - GameScreen.screenWidth / 2, targetCameraY);
      // 600 - shellY - cameraY is the shell's screen row. The nudge flag is set once the shell
      // goes 10 pixels above the top, and stays set until it comes back 10 pixels below the top,
      // so the flag does not flicker at the edge.
      if (cameraNudgePrev)
      {
        if (600 - shellY - cameraY < 10) {
          cameraNudge = true;
        }
      }
      else if (600 - shellY - cameraY < -10) {
        cameraNudge = true;
      }
    }
  }
  
  /**
   * Moves the turn to the next tank. Wrapping to index 0 starts a new round: unless resuming, each
   * active shield is drained by 25 and the wind drifts by a random step of up to windChange,
   * clamped to windLimit. With limit 10 and change 3, wind 9 can reach 12 and is cut to 10.
   */
  private void nextTurn()
  {
    boolean refresh = false;
    if (++currentTankIndex >= tanks.length)
    {
      currentTankIndex = 0;
      if (!resumed)
      {
        for (int t = 0; t < tanks.length; t++) {
          // drainShield returning true means shield marks have to be redrawn, which happens below
          // through refreshColumns.
          if ((tanks[t].shieldOn != 0) && (tanks[t].drainShield(25))) {
            refresh = true;
          }
        }
        windSpeed += TankGame.randomInt(2 * CampaignScreen.windChange + 1) - CampaignScreen.windChange;
        if (windSpeed > CampaignScreen.windLimit) {
          windSpeed = CampaignScreen.windLimit;
        } else if (windSpeed < -CampaignScreen.windLimit) {
          windSpeed = -CampaignScreen.windLimit;
        }
      }
    }
    if ((CampaignScreen.gameMode == 1) && (currentTankIndex == 0)) {
      hintShown = true;
    }
    if (tanks[currentTankIndex].hp > 0) {
      centerOnTank(currentTankIndex);
    }
    // A resumed turn keeps the loaded countdown; otherwise each turn gets 10 seconds.
    if (!resumed) {
      jamTimer = 10.0F;
    }
    // After a shield change, the terrain settles in phase 4, which then continues to the tank-fall
    // check in phase 7.
    if (refresh)
    {
      refreshColumns();
      battlePhase = 4;
    }
  }
  
  /**
   * Lets loose terrain fall by up to step rows per frame, with step = dt * 50 and at least 1; a
   * 0.05-second frame gives 2. A column whose ground has become one solid run from the bottom goes
   * back to a plain height and returns its array to the pool. When nothing moved, marks are
   * refreshed and phase 4 goes on to 7 while any other phase goes on to 5.
   */
  private void settleTerrain(float dt)
  {
    boolean moved = false;
    int step = (int)(dt * 50.0F);
    if (step <= 0) {
      step = 1;
    }
    for (int x = 0; x < 800; x++) {
      if (terrainColumns[x] != null)
      {
        int gap = 0;
        int surface = 600;
        if (terrainColumns[x][0] == 0)
        {
          surface = 0;
          gap = 1;
        }
        boolean floating = false;
        // Scanning upward, gap counts the air rows below the current cell, capped at step. Tank
        // and shielded-air cells reset it, so they hold up the cells above them.
        for (int y = 1; y < 600; y++) {
          if ((terrainColumns[x][y] != 1) && (terrainColumns[x][y] != 4))
          {
            // The surface is the last solid row before the first cell that is not solid, and
            // becomes the column height if the column is folded back.
            if (surface == 600) {
              surface = y - 1;
            }
            if (terrainColumns[x][y] == 0)
            {
              if (gap < step) {
                gap++;
              }
            }
            else {
              gap = 0;
            }
          }
          else
          {
            // A solid cell above a non-solid one means the column still has overhangs and must
            // keep its byte array.
            if ((terrainColumns[x][(y - 1)] != 1) && (terrainColumns[x][(y - 1)] != 4)) {
              floating = true;
            }
            if (gap > 0)
            {
              // Moves this solid cell down by the gap. Later cells in the same column see the gap
              // it leaves behind, so the whole chunk falls together.
              terrainColumns[x][(y - gap)] = terrainColumns[x][y];
              terrainColumns[x][y] = 0;
              moved = true;
            }
          }
        }
        if (!floating)
        {
          terrainHeights[x] = surface;
          spareColumns[(spareColumnCount++)] = terrainColumns[x];
          terrainColumns[x] = null;
        }
      }
    }
    if (!moved)
    {
      followCollapse = false;
      refreshColumns();
      if (battlePhase == 4)
      {
        battlePhase = 7;
        return;
      }
      battlePhase = 5;
      return;
    }
    // The camera moves down at the same rate the soil falls.
    if (followCollapse) {
      moveCamera(targetCameraX, targetCameraY + step);
    }
  }
  
  /**
   * Adds one unit of displaced soil to a column next to a sinking tank. If the start cell is not
   * solid, ground is placed just above the highest solid cell below it, or at row 0 if there is
   * none, and the result is false. If the start cell is already solid, nothing is placed and the
   * result is true, so the caller tries elsewhere.
   */
  private static boolean digColumnDown(int column, int start)
  {
    byte cell = getTerrainCell(column, start);
    if ((cell != 1) && (cell != 4))
    {
      for (int j = start - 1; j >= 0; j--)
      {
        byte below = getTerrainCell(column, j);
        if ((below == 1) || (below == 4))
        {
          setTerrainCell(column, j + 1, (byte)1);
          return false;
        }
      }
      setTerrainCell(column, 0, cell);
      return false;
    }
    return true;
  }
  
  /**
   * Reports the current shot's kills to a human shooter and, in campaign mode for tank 0, updates
   * the profile counters. It does nothing while the battle ends by surrender (battleResult 3).
   * Counters indexed by kill count assume at most as many victims as the counter arrays have
   * entries. Both counters end at zero.
   */
  private void announceKills()
  {
    if ((tanks[currentTankIndex].iq == 0) && (WarMapScreen.battleResult != 3))
    {
      // When every victim was a first-hit kill, one combined message is shown and both tables are
      // updated. Resetting the counters makes the later blocks skip.
      if ((firstHitKills == killsThisTurn) && (firstHitKills > 0))
      {
        queueMessage("Zabi\u0142e\u015b " + firstHitKills + " gracza/y pierwszym trafieniem !", 2000, currentTankIndex, -1);
        if ((Profile.isCampaign()) && (currentTankIndex == 0))
        {
          Profile.tankKills[(firstHitKills - 1)] += 1;
          Profile.tankWins[(firstHitKills - 1)] += 1;
          Profile.destroyedEnemies += killsThisTurn;
          Profile.bonusHits += firstHitKills;
        }
        killsThisTurn = 0;
        firstHitKills = 0;
      }
      // Mixed case, for example 3 kills of which 1 was first-hit: the "3 at once" message and
      // tankKills[2] here, then the first-hit message and tankWins[0] below.
      if (killsThisTurn > 0)
      {
        if (killsThisTurn > 1) {
          queueMessage("Zabi\u0142e\u015b " + killsThisTurn + " graczy naraz !", 2000, currentTankIndex, -1);
        }
        if ((Profile.isCampaign()) && (currentTankIndex == 0))
        {
          Profile.destroyedEnemies += killsThisTurn;
          Profile.tankKills[(killsThisTurn - 1)] += 1;
        }
        killsThisTurn = 0;
      }
      if (firstHitKills > 0)
      {
        queueMessage("Zabi\u0142e\u015b " + firstHitKills + " gracza/y pierwszym trafieniem !", 2000, currentTankIndex, -1);
        if ((Profile.isCampaign()) && (currentTankIndex == 0))
        {
          Profile.bonusHits += firstHitKills;
          Profile.tankWins[(firstHitKills - 1)] += 1;
        }
        firstHitKills = 0;
      }
    }
    else
    {
      killsThisTurn = 0;
      firstHitKills = 0;
    }
  }
  
  public final void setSupplyTarget(int tankIndex, int item)
  {
    supplyTarget = tankIndex;
    supplyItem = item;
  }
  
  /**
   * Launches the supply plane and enters phase, one of 10 to 15; phase picks what happens after
   * delivery. The flight height is 100 rows above the highest solid cell or tank top anywhere on
   * the map, so the plane clears the terrain.
   */
  private void launchSupplyPlane(int phase)
  {
    planeX = planeImage.getWidth();
    int maxh = -1;
    for (int i = 0; i < 800; i++) {
      if (terrainColumns[i] != null)
      {
        for (int j = 599; j >= 0; j--) {
          if (terrainColumns[i][j] != 0)
          {
            if (maxh < j) {
              maxh = j;
            }
            break;
          }
        }
      }
      else if (maxh < terrainHeights[i]) {
        maxh = terrainHeights[i];
      }
    }
    for (int i = 0; i < tanks.length; i++) {
      if (maxh < tanks[i].posY + 20) {
        maxh = tanks[i].posY + 20;
      }
    }
    maxh += 100;
    planeHeight = maxh;
    dropHeight = planeHeight;
    battlePhase = phase;
    
    // The fall time is sqrt(2h / |g|), with h from the flight height down to the target's base,
    // and the release point moves against the wind by wind * time. With h = 200 and wind 5, the
    // fall takes about 2.86 s and the drift is -14.
    float fallTime = (float)Math.sqrt(2 * (planeHeight - tanks[supplyTarget].posY) / Math.abs(gravity));
    dropDrift = -(int)(windSpeed * fallTime);
  }
  
  /**
   * Checks the campaign tasks and returns true when it opened a dialog. Newly completed tasks get
   * an OK dialog and task dialog mode 7; completing every task advances the rank and shows the
   * promotion. Callers stop their current step on true and wait for the player.
   */
  public static boolean checkMissionEnd()
  {
    String tasks = Profile.checkTasks();
    if (tasks != null)
    {
      TankGame.instance.soundPlayer.play(10);
      TankGame.gameScreen.createDialogWithOptions("Zaliczy\u0142e\u015b zadania: \n" + tasks, GameScreen.OK_OPTIONS);
      if ((CampaignScreen.activeDialog == null) || ((CampaignScreen.activeDialog.getMode() != 6) && (CampaignScreen.activeDialog.getMode() != 7))) {
        CampaignScreen.setDialog(7);
      }
      CampaignScreen.activeDialog.open(7, 0);
      CampaignScreen.hasDialog = true;
      return true;
    }
    if (Profile.allTasksDone())
    {
      String unlocked = Profile.advanceRank();
      if ((CampaignScreen.activeDialog == null) || ((CampaignScreen.activeDialog.getMode() != 6) && (CampaignScreen.activeDialog.getMode() != 7))) {
        CampaignScreen.setDialog(6);
      }
      CampaignScreen.activeDialog.open(7, 0);
      CampaignScreen.hasDialog = true;
      TankGame.instance.soundPlayer.play(10);
      if (unlocked == null) {
        TankGame.gameScreen.openDialog("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: " + Profile.rankName(Profile.rank), GameScreen.OK_OPTIONS, Profile.rankImage, Fonts.titleFont, Fonts.bodyFont);
      } else {
        TankGame.gameScreen.openDialog("AWANS !!! \nZaliczy\u0142e\u015b wszystkie zadania na stopie\u0144: " + Profile.rankName(Profile.rank) + "\nZyska\u0142e\u015b mo\u017cliwo\u015b\u0107 korzystania z: " + unlocked, GameScreen.OK_OPTIONS, Profile.rankImage, Fonts.titleFont, Fonts.bodyFont);
      }
      return true;
    }
    return false;
  }
  
  /**
   * Ends a drive: tank marks are redrawn at the new position, then phase 22 checks whether tanks
   * sink into unsupported ground before the turn goes on.
   */
  public static void finishDriving()
  {
    refreshColumns();
    battlePhase = 22;
    checkMissionEnd();
  }
  
  /**
   * Applies held keys once per frame during a human turn, unless the menu is open. In aiming mode,
   * keys repeat only after 500 ms of holding, at 1 radian per second for angle and 100 per second
   * for power. Example: if the key has been held 800 ms and the last tick was at 700 ms, 100 ms
   * have elapsed and the angle grows by 0.1.
   */
  private void handleHeldKeys(float dt)
  {
    if (isInMenu()) {
      return;
    }
    long now = System.currentTimeMillis();
    switch (viewMode)
    {
    case 1: 
      if (leftHeld)
      {
        long held = now - leftStart;
        if (held > 500L)
        {
          long elapsed = now - leftTick;
          leftTick = now;
          // Left raises the angle, right lowers it, and the angle is kept between 0 and pi.
          tanks[currentTankIndex].angle += elapsed / 1000.0F;
        }
        if (tanks[currentTankIndex].angle > 3.1415927F) {
          tanks[currentTankIndex].angle = 3.1415927F;
        }
      }
      if (rightHeld)
      {
        long held = now - rightStart;
        if (held > 500L)
        {
          long elapsed = now - rightTick;
          rightTick = now;
          tanks[currentTankIndex].angle -= elapsed / 1000.0F;
        }
        if (tanks[currentTankIndex].angle < 0.0F) {
          tanks[currentTankIndex].angle = 0.0F;
        }
      }
      if (downHeld)
      {
        long held = now - downStart;
        if (held > 500L)
        {
          long elapsed = now - downTick;
          downTick = now;
          // Power is kept between 10 and 999, and shotPower holds its whole-number part for
          // display and saving.
          tanks[currentTankIndex].power -= elapsed / 1000.0F * 100.0F;
        }
        if (tanks[currentTankIndex].power < 10.0F) {
          tanks[currentTankIndex].power = 10.0F;
        }
        tanks[currentTankIndex].shotPower = ((int)tanks[currentTankIndex].power);
      }
      if (upHeld)
      {
        long held = now - upStart;
        if (held > 500L)
        {
          long elapsed = now - upTick;
          upTick = now;
          tanks[currentTankIndex].power += elapsed / 1000.0F * 100.0F;
        }
        if (tanks[currentTankIndex].power > 999.0F) {
          tanks[currentTankIndex].power = 999.0F;
        }
        tanks[currentTankIndex].shotPower = ((int)tanks[currentTankIndex].power);
      }
      tanks[currentTankIndex].updateAim();
      return;
    case 2: 
      // Driving passes a signed distance of 250 * dt to the tank; pressing both directions counts
      // as not driving.
      if ((leftHeld) && (!rightHeld))
      {
        if (!driving)
        {
          driving = true;
        }
        tanks[currentTankIndex].drive(-dt * 250.0F);
        
        centerOnTank(currentTankIndex);
        
        return;
      }
      if ((rightHeld) && (!leftHeld))
      {
        if (!driving)
        {
          driving = true;
        }
        tanks[currentTankIndex].drive(dt * 250.0F);
        
        centerOnTank(currentTankIndex);
        
        return;
      }
      // Releasing both keys ends an active drive, so tanks can sink and terrain can settle.
      if (driving)
      {
        driving = false;
        finishDriving();
      }
      break;
    case 3: 
      // Free camera scrolls at 100 pixels per second. Setting the target together with the camera
      // means no pan animation runs.
      if (upHeld)
      {
        cameraY = ((int)(cameraY - dt * 100.0F));
        if (cameraY < 0) {
          cameraY = 0;
        }
        targetCameraY = cameraY;
      }
      if (downHeld)
      {
        cameraY = ((int)(cameraY + dt * 100.0F));
        if (cameraY > 600 - (GameScreen.screenHeight - 20)) {
          cameraY = (600 - (GameScreen.screenHeight - 20));
        }
        targetCameraY = cameraY;
      }
      if (leftHeld)
      {
        cameraX = ((int)(cameraX - dt * 100.0F));
        if (cameraX < 0) {
          cameraX = 0;
        }
        targetCameraX = cameraX;
      }
      if (rightHeld)
      {
        cameraX = ((int)(cameraX + dt * 100.0F));
        if (cameraX > 800 - (GameScreen.screenWidth - 29)) {
          cameraX = (800 - (GameScreen.screenWidth - 29));
        }
        targetCameraX = cameraX;
        return;
      }
      break;
    }
  }
  
  /**
   * Counts down popup timers. A tank-attached popup is frozen, following its tank, while a shot is
   * in flight (phase 2). After the shot it becomes a fixed popup at the tank's last position and
   * starts to expire.
   */
  private void updatePopups(float dt)
  {
    for (int i = 0; i < 10; i++) {
      if (popupTypes[i] != 0)
      {
        // popups attached to a tank stay in place once the shot is over
        if ((battlePhase != 2) && (popupTypes[i] == 2))
        {
          // The y position is computed before popupX is overwritten, because popupX still holds
          // the tank index at this point.
          popupY[i] = tanks[popupX[i]].posY + 20 + 35;
          popupX[i] = tanks[popupX[i]].posX + 10;
          popupTypes[i] = 1;
        }
        if (popupTypes[i] != 2) {
          popupTimers[i] -= dt;
        }
        if (popupTimers[i] <= 0.0F) {
          popupTypes[i] = 0;
        }
      }
    }
  }
  
  /**
   * Advances battle logic by dt seconds. It does nothing while a message box is growing or
   * showing, or the menu is open. A pending action blocks everything else. Otherwise the frame
   * either settles deaths and end-of-battle, when resolveDeaths is set, or runs one step of the
   * battlePhase state machine.
   */
  private void updateBattle(float dt)
  {
    if (((messageState == 4) || (messageState == 3)) && (!isInMenu()))
    {
      if (pendingAction > 0)
      {
        // Action 3 never counts down, so it waits for a dialog handler to clear it. Actions 4 to 6
        // fire as soon as the camera stops. The others count down only while the camera is still.
        if ((pendingAction != 4) && (pendingAction != 6) && (pendingAction != 5))
        {
          if ((pendingAction != 3) && (!isCameraPanning(false))) {
            pendingTimer -= dt;
          }
        }
        else if (isCameraPanning(false)) {
          pendingTimer = 99999.0F;
        } else {
          pendingTimer = 0.0F;
        }
        if (pendingTimer <= 0.0F)
        {
          // Of the pending actions, only 1 has an effect when it expires: a new turn starts in
          // phase 1, and deaths are checked again.
          switch (pendingAction)
          {
          case 1: 
            battlePhase = 1;
            nextTurn();
            resolveDeaths = true;
            break;
          }
          pendingAction = 0;
        }
      }
      else if (messageState == 4)
      {
        updatePopups(dt);
        // Death bookkeeping. Every tank newly at 0 hp (killOrder still -1) gets the current
        // rankCounter, so tanks that die together share a rank, and loses its shield. Each death
        // is reported either as a suicide of the shooter or as a kill credited to the shooter.
        if (resolveDeaths)
        {
          int alive = 0;
          int aliveHumans = 0;
          boolean someoneDied = false;
          for (int t = 0; t < tanks.length; t++) {
            if (tanks[t].hp > 0)
            {
              alive++;
              if (tanks[t].iq == 0) {
                aliveHumans++;
              }
            }
            else if (tanks[t].killOrder == -1)
            {
              tanks[t].shieldOn = 0;
              tanks[t].killOrder = rankCounter;
              someoneDied = true;
              // Outside mode 3, the slot is saved as soon as tank 0 dies.
              if ((CampaignScreen.gameMode != 3) && (t == 0)) {
                TankGame.instance.saveSlotState(CampaignScreen.gameMode, TankGame.screenId);
              }
              if (t == currentTankIndex)
              {
                queueMessage(tanks[t].name + " pepe\u0142ni\u0142 samob\u00f3jstwo! ", 1000, t, -1);
                tanks[t].suicides += 1;
              }
              else
              {
                killsThisTurn += 1;
                // A victim whose recorded damage equals its max hp counts as a first-hit kill.
                if (tanks[t].damageTaken == tanks[t].maxHp) {
                  firstHitKills += 1;
                }
                if (tanks[t].airHit)
                {
                  tanks[t].airHit = false;
                  if (Profile.isCampaign()) {
                    Profile.airStrikes += 1L;
                  }
                }
                queueMessage(tanks[currentTankIndex].name + " zabi\u0142 " + tanks[t].name, 1000, t, -1);
                tanks[currentTankIndex].kills += 1;
                if (CampaignScreen.gameMode == 1) {
                  if (currentTankIndex == 0)
                  {
                    // Tank 0 wins a random weapon it lacks each time its destroyed count reaches
                    // the threshold, and the next threshold is set 30 + randomInt(90) kills
                    // further on.
                    if (Profile.destroyedEnemies >= Profile.nextRewardKills)
                    {
                      Profile.nextRewardKills = Profile.destroyedEnemies + 30L + TankGame.randomInt(90);
                      int reward = WeaponTable.pickRandomUnownedWeapon(tanks[currentTankIndex]);
                      if (reward != 0)
                      {
                        tanks[currentTankIndex].addWeapon(reward, WeaponTable.getStartingAmount(reward, tanks[currentTankIndex]));
                        tanks[currentTankIndex].refreshWeapons();
                        queueMessage("Nagroda " + WeaponTable.getWeaponName(reward), 3000, t, reward);
                      }
                    }
                  }
                  else if ((currentTankIndex == bonusTankIndex) && (TankGame.randomInt(100) > 70))
                  {
                    bonusTankIndex = -1;
                    int reward = WeaponTable.pickRandomUnownedWeapon(tanks[currentTankIndex]);
                    tanks[currentTankIndex].addWeapon(reward, WeaponTable.getStartingAmount(reward, tanks[currentTankIndex]));
                    tanks[currentTankIndex].refreshWeapons();
                  }
                }
              }
            }
          }
          if (someoneDied) {
            rankCounter += 1;
          }
          // With no humans alive, campaign mode fast-forwards and requests the skip at once, so
          // the next frame jumps to the end; other modes offer the skip soft key.
          if ((aliveHumans <= 0) && (skipState == 0)) {
            if (CampaignScreen.gameMode == 1)
            {
              skipState = 2;
              skipRequested = true;
            }
            else
            {
              skipState = 1;
            }
          }
          // Fewer than two tanks left ends the battle. In campaign mode tank 0's result updates
          // the survival, no-damage or flawless flags, and phase 17 starts the end sequence.
          if (alive < 2)
          {
            skipState = 0;
            announceKills();
            if (Profile.isCampaign()) {
              if (tanks[0].hp <= 0)
              {
                CampaignScreen.survivedAll = false;
              }
              else if (tanks[0].hp < tanks[0].maxHp)
              {
                CampaignScreen.undamagedAll = false;
              }
              else
              {
                Profile.specialKills += 1L;
                queueMessage("Zwyci\u0119stwo bez \u017cadnych obra\u017cen!", 3000, 0, -1);
              }
            }
            battlePhase = 17;
          }
          resolveDeaths = false;
        }
        else
        {
          switch (battlePhase)
          {
          case 1: 
            // A dead tank's turn is skipped at once.
            if (tanks[currentTankIndex].hp <= 0)
            {
              nextTurn();
              break;
            }
            if (tanks[currentTankIndex].iq != 0)
            {
              // A computer tank thinks only while the camera is still, and fires when aiThink
              // reports it is ready.
              if ((!isCameraPanning(false)) && (tanks[currentTankIndex].aiThink(dt)))
              {
                tanks[currentTankIndex].fire();
                battlePhase = 2;
              }
              break;
            }
            if (fireRequested)
            {
              tanks[currentTankIndex].fire();
              if ((currentTankIndex == 0) && (Profile.isCampaign()))
              {
                int weapon = tanks[currentTankIndex].weaponIds[tanks[currentTankIndex].weaponIndex];
                Profile.setWeaponCounter(weapon, Profile.getWeaponCounter(weapon) + 1L);
              }
              battlePhase = 2;
              fireRequested = false;
            }
            else if (TankGame.profileData.isDestroyed())
            {
              // The countdown runs only in aiming view with the map hidden. When it runs out
              // outside mode 3, the turn freezes on action 3 behind a dialog.
              if ((viewMode != 3) && (viewMode != 2) && (!mapVisible)) {
                jamTimer -= dt;
              }
              if ((jamTimer <= 0.0F) && (CampaignScreen.gameMode != 3))
              {
                scheduleAction(3, 0);
                setSupplyTarget(0, 0);
                CampaignScreen.pendingAction = 7;
                TankGame.gameScreen.createDialogWithOptions("Znowu pad\u0142a elektronika odpowiedzialna za celowanie! Jej restart potrwa tyle, \u017ce tracisz okazj\u0119 do strza\u0142u.\n Na tym sprz\u0119cie nie powalczysz za d\u0142ugo. Zam\u00f3w now\u0105 elektronik\u0119 i przesta\u0144 przejmowa\u0107 si\u0119 czasem (RAZ NA ZAWSZE)!", GameScreen.YES_NO);
              }
            }
            // Trying to drive with no fuel left freezes the turn on action 3 and offers a fuel
            // drop (item 20).
            if ((CampaignScreen.gameMode != 3) && (viewMode == 2) && (tanks[currentTankIndex].fuelLeft() <= 0) && (((leftHeld) && (!rightHeld)) || ((rightHeld) && (!leftHeld))))
            {
              scheduleAction(3, 0);
              setSupplyTarget(currentTankIndex, 20);
              CampaignScreen.pendingAction = 10;
              TankGame.gameScreen.createDialogWithOptions("Zabrak\u0142o paliwa. Nie pojedziesz dalej!\nWuj Sam oferuje Ci dostaw\u0119 z powietrza. Nape\u0142nisz baki i \u017caden pocisk Ci\u0119 nie dogoni.\nChcesz wezwa\u0107 samolot?  ", GameScreen.YES_NO);
            }
            break;
          case 2: 
            // Shell flight. When the leading shell reaches state 5 or 6, the list advances to the
            // next shell. The camera moves to it, and action 6 freezes updates until the pan ends.
            // An empty list goes to phase 24.
            if (activeShell == null)
            {
              battlePhase = 24;
              break;
            }
            activeShell.update(dt);
            if ((activeShell.state != 5) && (activeShell.state != 6)) {
              break;
            }
            activeShell = activeShell.advance();
            if (activeShell == null)
            {
              battlePhase = 24;
              break;
            }
            followShell();
            scheduleAction(6, 1000);
            break;
          case 3: 
          case 4: 
            // Phase 3 is terrain settling after a shot, and phase 4 is settling after a shield
            // change or a drive; settleTerrain moves them on to 5 or 7.
            settleTerrain(dt);
            break;
          case 5: 
          case 6: 
          case 7: 
          case 8: 
          {
            if ((!hintShown) && (currentTankIndex == 0)) {
              hintShown = true;
            }
            boolean falling = false;
            for (int t = 0; t < tanks.length; t++)
            {
              // Tank falling. A tank above its resting height drops 100 rows per second, or 40
              // with a parachute on a fall of more than 8 rows, and at least one row per frame.
              // Any faller moves phase 5 to 6 and phase 7 to 8.
              int ground = tanks[t].restingHeight(tanks[t].currentHeight());
              if (tanks[t].posY > ground)
              {
                if (battlePhase == 5) {
                  battlePhase = 6;
                }
                if (battlePhase == 7) {
                  battlePhase = 8;
                }
                if (tanks[t].fallDistance == 0) {
                  tanks[t].fallDistance = tanks[t].posY - ground;
                }
                falling = true;
                float step;
                if ((Math.abs(tanks[t].fallDistance) > 8) && (tanks[t].hp > 0) && (tanks[t].hasParachute())) {
                  step = dt * 40.0F;
                } else {
                  step = dt * 100.0F;
                }
                if (step < 1.0F) {
                  step = 1.0F;
                }
                // Landing snaps the tank to the ground. A fall of more than 8 rows without a
                // parachute deals damage, and if takeFallDamage reports true the tank is marked as
                // hit from the air for the statistics.
                if ((int)(tanks[t].posY - step) <= ground)
                {
                  tanks[t].posY = ground;
                  if ((Math.abs(tanks[t].fallDistance) > 8) && (tanks[t].hp > 0) && (!tanks[t].hasParachute()) && (tanks[t].takeFallDamage(tanks[t].fallDistance))) {
                    tanks[t].airHit = true;
                  }
                  tanks[t].fallDistance = 0;
                }
                else
                {
                  tanks[t].posY = ((int)(tanks[t].posY - step));
                }
                if (tanks[t].hp > 0) {
                  centerOnTank(t);
                }
              }
            }
            if (!falling)
            {
              for (int t = 0; t < tanks.length; t++) {
                tanks[t].justHit = false;
              }
              // Phases 5 and 7 mean nothing fell. Phase 5 checks sinking (phase 20) on the way to
              // the end of the shot, and phase 7 checks sinking (phase 22) on the way back to
              // aiming. Either can first be stopped by a one-time drop offer for item 21.
              if ((battlePhase != 6) && (battlePhase != 8))
              {
                if (battlePhase == 5)
                {
                  if ((CampaignScreen.gameMode != 3) && (Profile.offerDrop))
                  {
                    Profile.offerDrop = false;
                    scheduleAction(3, 0);
                    setSupplyTarget(0, 21);
                    CampaignScreen.pendingAction = 12;
                    TankGame.gameScreen.createDialogWithOptions("Nie masz ju\u017c " + WeaponTable.getWeaponName(21) + ", ale mo\u017cesz zam\u00f3wi\u0107 zrzut.\n Chcesz wezwa\u0107 samolot? ", GameScreen.YES_NO);
                    break;
                  }
                  battlePhase = 20;
                  break;
                }
                if (battlePhase == 7)
                {
                  if ((CampaignScreen.gameMode != 3) && (Profile.offerDrop))
                  {
                    Profile.offerDrop = false;
                    scheduleAction(3, 0);
                    setSupplyTarget(0, 21);
                    CampaignScreen.pendingAction = 10;
                    TankGame.gameScreen.createDialogWithOptions("Nie masz ju\u017c " + WeaponTable.getWeaponName(21) + ", ale mo\u017cesz zam\u00f3wi\u0107 zrzut.\n Chcesz wezwa\u0107 samolot? ", GameScreen.YES_NO);
                    break;
                  }
                  battlePhase = 22;
                }
                break;
              }
              // Phases 6 and 8 mean tanks moved, so marks are redrawn and the terrain settles
              // again (6 to 3, 8 to 4) before the next fall check.
              refreshColumns();
              if (battlePhase == 6)
              {
                battlePhase = 3;
                break;
              }
              battlePhase = 4;
            }
            break;
          }
          case 9: 
          {
            // Shield setup round, one tank per frame starting at index 0. A human tank with item
            // 28 and at least one shield in stock gets the shield dialog once the camera has
            // reached it, with the tank a quarter screen from the left. The dialog is responsible
            // for moving the round on; this step only breaks out.
            int shields = 0;
            if (tanks[currentTankIndex].iq == 0) {
              for (int w = 0; w < tanks[currentTankIndex].weaponCount; w++) {
                if ((WeaponTable.isShield(tanks[currentTankIndex].weaponIds[w])) && (tanks[currentTankIndex].weaponAmounts[w] > 0))
                {
                  tanks[currentTankIndex].menuCursor = 0;
                  shields++;
                }
              }
            }
            if ((tanks[currentTankIndex].findWeapon(28) >= 0) && (shields > 0))
            {
              if (TankGame.gameScreen.dialog == null)
              {
                int index = currentTankIndex;
                if ((index >= 0) && (index < tanks.length)) {
                  moveCamera(tanks[index].posX - GameScreen.screenWidth / 4, 600 - tanks[index].posY - (int)(GameScreen.screenHeight * 0.5F));
                }
                if (!isCameraPanning(false))
                {
                  CampaignScreen.hasDialog = true;
                  if (CampaignScreen.activeDialog.getMode() != 1) {
                    CampaignScreen.setDialog(1);
                  }
                  CampaignScreen.activeDialog.open(0, currentTankIndex);
                  TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
                }
              }
              break;
            }
            // A tank with item 28 but no shield gets a message if human; a computer tank turns its
            // shield on directly.
            if (tanks[currentTankIndex].findWeapon(28) >= 0) {
              if (tanks[currentTankIndex].iq == 0) {
                queueMessage(tanks[currentTankIndex].name + " nie posiada tarczy!", 3000, currentTankIndex, -1);
              } else {
                tanks[currentTankIndex].activateShield();
              }
            }
            // After the last tank, play begins at the randomly chosen starting tank.
            if (++currentTankIndex == tanks.length)
            {
              currentTankIndex = startTankIndex;
              centerOnTank(currentTankIndex);
              battlePhase = 1;
            }
            break;
          }
          case 10: 
          case 11: 
          case 12: 
          case 13: 
          case 14: 
          case 15: 
          {
            // The plane flies at 300 pixels per second, 1.5 times faster on a computer turn, and
            // at least 1 pixel per frame.
            float speed = dt * 300.0F;
            if (tanks[currentTankIndex].iq != 0) {
              speed = (float)(speed * 1.5);
            }
            if (speed < 1.0F) {
              speed = 1.0F;
            }
            planeX += (int)speed;
            // Before release the camera follows the plane. The crate drops once the plane passes
            // the target's centre plus the wind drift, starting 20 rows below the plane.
            if (planeHeight == dropHeight)
            {
              moveCamera(planeX - GameScreen.screenWidth / 2, 600 - planeHeight - GameScreen.screenHeight / 4);
              if (planeX > tanks[supplyTarget].posX + 10 + dropDrift)
              {
                dropHeight = planeHeight - 20;
                moveCamera(tanks[supplyTarget].posX + 10 - GameScreen.screenWidth / 2, 600 - dropHeight - GameScreen.screenHeight / 4);
              }
              break;
            }
            // The crate falls 40 rows per second, at least 1 per frame, and is delivered when it
            // goes below the target's top edge.
            float fall = dt * 40.0F;
            if (fall < 1.0F) {
              fall = 1.0F;
            }
            dropHeight -= (int)fall;
            if (dropHeight < tanks[supplyTarget].posY + 20)
            {
              // After delivery, the launch phase decides what comes next: 14 goes on with the
              // end-of-battle weapon check, 13 goes back to the end of the shot, 12 ends the turn,
              // 11 resumes shell flight, 15 reopens the shop dialog, and 10 goes back to aiming.
              tanks[supplyTarget].addWeapon(supplyItem, WeaponTable.getStartingAmount(supplyItem, tanks[supplyTarget]));
              dropHeight = planeHeight;
              if (battlePhase == 14)
              {
                battlePhase = 18;
                break;
              }
              if (battlePhase == 13)
              {
                battlePhase = 16;
                break;
              }
              if (battlePhase == 12)
              {
                scheduleAction(1, 500);
                battlePhase = 1;
                break;
              }
              if (battlePhase == 11)
              {
                battlePhase = 2;
                break;
              }
              if (battlePhase == 15)
              {
                tanks[supplyTarget].refreshWeapons();
                CampaignScreen.hasDialog = true;
                if (CampaignScreen.activeDialog.getMode() != 1) {
                  CampaignScreen.setDialog(1);
                }
                CampaignScreen.activeDialog.open(11, supplyTarget);
                TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
                battlePhase = 1;
                break;
              }
              if (battlePhase == 10)
              {
                battlePhase = 1;
                // A delivered weapon becomes the selected one; when the item is not a weapon or
                // cannot be found, the selection falls back to index 0.
                if (WeaponTable.isWeapon(supplyItem)) {
                  tanks[supplyTarget].weaponIndex = tanks[supplyTarget].findWeapon(supplyItem);
                }
                if (tanks[supplyTarget].weaponIndex < 0) {
                  tanks[supplyTarget].weaponIndex = 0;
                }
                if ((currentTankIndex == 0) && (!WeaponTable.isWeapon(supplyItem)) && (supplyItem != 21) && (supplyItem != 0) && (supplyItem != 20) && (!WeaponTable.requiresTech(supplyItem, 900)))
                {
                  CampaignScreen.hasDialog = true;
                  if (CampaignScreen.activeDialog.getMode() != 1) {
                    CampaignScreen.setDialog(1);
                  }
                  CampaignScreen.activeDialog.open(1, supplyTarget);
                  TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
                }
                break;
              }
              battlePhase = 1;
              break;
            }
            moveCamera(tanks[supplyTarget].posX + 10 - GameScreen.screenWidth / 2, 600 - dropHeight - GameScreen.screenHeight / 4);
            break;
          }
          case 16: 
          {
            // End of a shot. Every tank's damage record is cleared. In campaign mode a hit on tank
            // 0 without item 28 triggers a one-time offer of it, and completed tasks stop the
            // step.
            boolean wasHit = tanks[0].damageTaken > 0;
            for (int t = 0; t < tanks.length; t++) {
              tanks[t].damageTaken = 0;
            }
            if ((!hintShown) && (CampaignScreen.gameMode == 1) && (wasHit) && (tanks[0].findWeapon(28) < 0))
            {
              hintShown = true;
              CampaignScreen.pendingAction = 27;
              TankGame.gameScreen.createDialogWithOptions("A niech to dunder \u015bwi\u015bnie! Tw\u00f3j czo\u0142g oberwa\u0142 zanim zosta\u0142a w\u0142\u0105czona jakakolwiek tarcza. Na szcz\u0119\u015bcie mamy tu taki sprytny system AutoObrony, kt\u00f3ry uchroni Ci\u0119 przed takimi przypadkami w przysz\u0142o\u015bci. Chcesz go zainstalowa\u0107 teraz?", GameScreen.YES_NO);
              return;
            }
            if (!checkMissionEnd())
            {
              Unit tank = tanks[currentTankIndex];
              // An empty selected weapon outside mode 3 leads to a drop offer for a human. A
              // living computer tank orders the drop itself if it can, or switches to the weapon
              // found by findWeapon(1) and ends its turn.
              if ((tank.weaponAmounts[tank.weaponIndex] == 0) && (CampaignScreen.gameMode != 3))
              {
                if (tank.iq == 0)
                {
                  setSupplyTarget(currentTankIndex, tank.weaponIds[tank.weaponIndex]);
                  scheduleAction(3, 0);
                  CampaignScreen.pendingAction = 11;
                  // Items needing technology level 1000 get a different offer text, since they
                  // cannot be bought.
                  if (WeaponTable.requiresTech(tank.weaponIds[tank.weaponIndex], 1000))
                  {
                    TankGame.gameScreen.createDialogWithOptions("Nie masz ju\u017c " + WeaponTable.getWeaponName(tank.weaponIds[tank.weaponIndex]) + ".\nJest to jedna z superbroni zdobytych na wrogu, kt\u00f3rej nie da si\u0119 kupi\u0107 w sklepie. Mo\u017cesz jednak zam\u00f3wi\u0107 dostaw\u0119 z powietrza.\n Chcesz wezwa\u0107 samolot?", GameScreen.YES_NO);
                    break;
                  }
                  TankGame.gameScreen.createDialogWithOptions("Nie masz ju\u017c " + WeaponTable.getWeaponName(tank.weaponIds[tank.weaponIndex]) + ", ale mo\u017cesz zam\u00f3wi\u0107 zrzut.\n Chcesz wezwa\u0107 samolot? ", GameScreen.YES_NO);
                  break;
                }
                if (tank.hp > 0)
                {
                  if (tank.canOrderDrop(tank.weaponIds[tank.weaponIndex]))
                  {
                    setSupplyTarget(currentTankIndex, tank.weaponIds[tank.weaponIndex]);
                    launchSupplyPlane(12);
                    break;
                  }
                  tank.weaponIndex = tank.findWeapon(1);
                  scheduleAction(1, 500);
                  break;
                }
                scheduleAction(1, 500);
                break;
              }
              // The normal case: the turn passes after half a second.
              scheduleAction(1, 500);
              break;
            }
            return;
          }
          case 17: 
            // Battle over: once no task dialog is pending, phase 18 goes through each tank's
            // arsenal, starting with tank 0.
            if (!checkMissionEnd())
            {
              battlePhase = 18;
              currentTankIndex = 0;
              break;
            }
            return;
          case 18: 
            // Walks the current tank's weapons from last to first, so removing one does not shift
            // entries not yet visited. Empty weapons are removed, except those needing technology
            // level 1000: for these the last-chance drop dialog opens and the walk stops until it
            // is answered.
            tanks[currentTankIndex].weaponIndex = tanks[currentTankIndex].weaponCount - 1;
            while (tanks[currentTankIndex].weaponIndex >= 0)
            {
              Unit tank = tanks[currentTankIndex];
              if (tank.weaponAmounts[tank.weaponIndex] == 0)
              {
                if (WeaponTable.requiresTech(tank.weaponIds[tank.weaponIndex], 1000))
                {
                  scheduleAction(3, 0);
                  setSupplyTarget(currentTankIndex, tank.weaponIds[tank.weaponIndex]);
                  CampaignScreen.pendingAction = 13;
                  TankGame.gameScreen.createDialogWithOptions("Nie masz ju\u017c " + WeaponTable.getWeaponName(tank.weaponIds[tank.weaponIndex]) + ".\nJest to jedna z superbroni zdobytych na wrogu, kt\u00f3rej nie mo\u017cesz kupi\u0107 w sklepie. To ostatnia szansa na zam\u00f3wienie dostawy z powietrza. Opcja ta zniknie wraz z ko\u0144cem bitwy!\n Chcesz wezwa\u0107 samolot?", GameScreen.YES_NO);
                  return;
                }
                tank.removeWeapon(tank.weaponIndex);
              }
              tank.weaponIndex -= 1;
            }
            tanks[currentTankIndex].weaponIndex = 0;
            // After the last tank, ranks are given out and phase 19 waits on the summary dialog.
            if (++currentTankIndex == tanks.length)
            {
              currentTankIndex = 0;
              awardRanks();
              battlePhase = 19;
            }
            break;
          case 20: 
          case 21: 
          case 22: 
          case 23: 
          {
            // Sinking. A tank with fewer than 10 of its 20 columns solid right under it sinks one
            // row per frame, unless restingHeight says it rests higher, which counts as supported.
            // Each solid cell removed under it is pushed to the left column, or else the right
            // one, through digColumnDown; cells that fit in neither become piles placed later.
            boolean sinking = false;
            for (int t = 0; t < tanks.length; t++) {
              if (tanks[t].posY > 0)
              {
                int support = 0;
                for (int k = 0; k < 20; k++)
                {
                  byte cell = getTerrainCell(tanks[t].posX + k, tanks[t].posY - 1);
                  if ((cell == 1) || (cell == 4)) {
                    support++;
                  }
                }
                // Treating the tank as having 10 supports makes the next check pass, so a tank
                // held by its resting height does not sink.
                if ((support < 10) && (tanks[t].restingHeight(tanks[t].posY - 1) > tanks[t].posY - 1)) {
                  support = 10;
                }
                if (support < 10)
                {
                  sinking = true;
                  int piles = 0;
                  for (int k = 0; k < 20; k++)
                  {
                    byte cell = getTerrainCell(tanks[t].posX + k, tanks[t].posY - 1);
                    setTerrainCell(tanks[t].posX + k, tanks[t].posY - 1, (byte)0);
                    if ((cell != 1) && (cell != 4))
                    {
                      // When this column had no soil, it takes one waiting pile if there is room
                      // above its ground.
                      if ((piles > 0) && (!digColumnDown(tanks[t].posX + k, tanks[t].posY - 2))) {
                        piles--;
                      }
                    }
                    else if (((k <= 0) || (digColumnDown(tanks[t].posX + k - 1, tanks[t].posY - 2))) && (k + 1 < 20) && (digColumnDown(tanks[t].posX + k + 1, tanks[t].posY - 2))) {
                      piles++;
                    }
                  }
                  if (piles > 0) {
                    // Leftover piles go into the tank's own columns from right to left until all
                    // are placed or the scan reaches column 0.
                    for (int k = 19; (k >= 0) && ((digColumnDown(tanks[t].posX + k, tanks[t].posY - 2)) || (--piles != 0)); k--) {
                      // each column that takes a pile uses one up
                    }
                  }
                  tanks[t].posY -= 1;
                }
              }
            }
            // When nothing is sinking: phase 21 and 23 redraw marks and settle the terrain again
            // (to 3 and 4), phase 20 ends the shot after a half-second action-2 delay, and phase
            // 22 returns to aiming after the same delay.
            if (!sinking)
            {
              if (battlePhase == 21)
              {
                refreshColumns();
                battlePhase = 3;
                break;
              }
              if (battlePhase == 20)
              {
                battlePhase = 16;
                scheduleAction(2, 500);
                break;
              }
              if (battlePhase == 23)
              {
                refreshColumns();
                battlePhase = 4;
                break;
              }
              if (battlePhase == 22)
              {
                battlePhase = 1;
                scheduleAction(2, 500);
              }
              break;
            }
            // Something sank, so 20 becomes 21 and 22 becomes 23; this makes the terrain settle
            // before the turn goes on.
            if (battlePhase == 20)
            {
              battlePhase = 21;
              break;
            }
            if (battlePhase == 22) {
              battlePhase = 23;
            }
            break;
          }
          case 24: 
            // After the last shell, the kills are reported and the terrain settles.
            announceKills();
            battlePhase = 3;
            break;
          }
          // A campaign dialog flagged as open but not on screen is shown again, unless completed
          // tasks have just opened their own dialog.
          if ((CampaignScreen.hasDialog) && (TankGame.gameScreen.dialog == null) && (!checkMissionEnd())) {
            TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
          }
        }
      }
    }
  }
  
  /**
   * Draws the supply plane while the map is 800 columns wide; after release it also draws the
   * crate under a parachute. Coordinates are world positions drawn at -height through the
   * translation set by paintContent.
   */
  private void drawSupplyDrop(Graphics g)
  {
    if ((battlePhase == 10) || (battlePhase == 11) || (battlePhase == 12) || (battlePhase == 13) || (battlePhase == 14) || (battlePhase == 15))
    {
      if (planeX < 800) {
        g.drawImage(planeImage, planeX, -planeHeight, 0);
      }
      if ((planeHeight != dropHeight) && (supplyTarget >= 0))
      {
        // The drift shrinks in proportion as the crate falls, from the full drift at release to
        // none at the target. Drift -14, plane at 300, tank at 100 and crate at 200 give a factor
        // of 0.5, so -7.
        int dropX = tanks[supplyTarget].posX + 10 - supplyWidth / 2 + (int)(dropDrift * ((float)(dropHeight - tanks[supplyTarget].posY) / (planeHeight - tanks[supplyTarget].posY)));
        g.drawImage(supplyImage, dropX, -dropHeight, 0);
        g.drawImage(Unit.parachuteImage, dropX - 3, -(dropHeight + 17), 0);
      }
    }
  }
  
  /**
   * One frame, guarded by the object lock. The game advances only when no dialog is open. Drawing
   * goes from the backdrop to the world in world coordinates, then to screen overlays. An
   * exception skips the rest of the frame; more than 8 failing frames in a row exit the game.
   */
  public final synchronized void paintContent(Graphics g)
  {
    try
    {
      if (running)
      {
        long currentTime = System.currentTimeMillis();
        // Frame time in seconds, clamped. A 40 ms frame gives 0.04, a negative gap 0.01, and
        // anything over 3 seconds 3.
        float dt = (currentTime - lastFrameTime) / 1000.0F;
        if (dt < 0.0F) {
          dt = 0.01F;
        } else if (dt > 3.0F) {
          dt = 3.0F;
        }
        lastFrameTime = currentTime;
        if (TankGame.gameScreen.dialog == null)
        {
          // The quit request is handled here, outside the key handler: the slot is saved, the mode
          // is cleared, and screen 2 is requested.
          if (quitRequested)
          {
            TankGame.instance.saveSlotState(CampaignScreen.gameMode, 3);
            CampaignScreen.gameMode = 0;
            TankGame.instance.requestScreen(2);
            stopBattle();
          }
          // Fast-forward plays five times faster, and a pending skip request jumps straight to the
          // end-of-battle phase.
          if (skipState == 2)
          {
            dt *= 5.0F;
            if (skipRequested)
            {
              skipRequested = false;
              skipState = 0;
              announceKills();
              battlePhase = 17;
            }
          }
          if (isCameraPanning(true))
          {
            // The pan covers about 540 pixels of path per second (1.8 * 300), as a fraction of the
            // path length. A 270-pixel pan at dt 0.05 advances 0.1 per frame and ends after 10
            // frames, eased by easing(15).
            float step = (float)(dt * 1.8);
            Vector2 path = new Vector2(targetCameraX - panStartX, targetCameraY - panStartY);
            float length = path.length();
            if (length == 0.0F)
            {
              cameraX = targetCameraX;
              cameraY = targetCameraY;
            }
            else if ((panProgress += step * 300.0F / length) >= 1.0F)
            {
              cameraX = targetCameraX;
              cameraY = targetCameraY;
            }
            else
            {
              float eased = TankGame.easing(15, panProgress);
              cameraX = (panStartX + (int)(path.x * eased));
              cameraY = (panStartY + (int)(path.y * eased));
            }
          }
          // storeLock keeps the battle update and the save code from running at the same time.
          synchronized (TankGame.instance.storeLock)
          {
            cameraNudgePrev = cameraNudge;
            cameraNudge = false;
            updateBattle(dt);
            // updateBattle can stop the battle through a dialog action, so the frame ends before
            // touching released state.
            if (!running)
            {
              errorCount = 0;
              return;
            }
            // The shell is not followed in phase 11, where the supply plane controls the camera.
            if ((activeShell != null) && (messageState == 4) && (battlePhase != 11)) {
              followShell();
            }
            if ((battlePhase == 1) && (tanks[currentTankIndex].iq == 0)) {
              handleHeldKeys(dt);
            }
          }
        }
        // Parallax: the backdrop shifts up to 49 pixels horizontally and 40 vertically, in
        // proportion to the camera's position within its range, so the camera at the right limit
        // gives 49.
        int backX = (int)((float)cameraX / (800 - GameScreen.screenWidth + 29) * 49.0F);
        float backY = (float)cameraY / (600 - GameScreen.screenHeight + 20) * 40.0F;
        g.drawImage(backdropImage, -backX, -(int)backY, 20);
        // Random flash cycle for the backdrop. States 0 to 5 wait, flash image A in a short burst,
        // then wait again; after that, the cycle either restarts or moves to states 6 to 9, which
        // do the same with image B. Within a burst the image shows only on frames where the timer
        // is a multiple of 2 or 3.
        switch (flashState)
        {
        case 0: 
          flashTimer = ((byte)TankGame.randomInt(40));
          flashState++;
          break;
        case 1: 
          flashTimer--;
          if (flashTimer <= 0) {
            flashState++;
          }
          break;
        case 2: 
          flashTimer = ((byte)TankGame.randomInt(12));
          flashInterval = ((byte)(2 + TankGame.randomInt(2)));
          flashState++;
          break;
        case 3: 
          if ((flashTimer % flashInterval == 0) && (backdropFlashA != null)) {
            g.drawImage(backdropFlashA, 0 - backX, 0 - (int)backY, 20);
          }
          flashTimer--;
          if (flashTimer <= 0) {
            flashState++;
          }
          break;
        case 4: 
          flashTimer = ((byte)TankGame.randomInt(35));
          flashState++;
          break;
        case 5: 
          flashTimer--;
          if (flashTimer <= 0)
          {
            if (TankGame.randomInt(2) == 1) {
              flashState++;
            } else {
              flashState = 0;
            }
          }
          break;
        case 6: 
          flashTimer = ((byte)TankGame.randomInt(95));
          flashState++;
          break;
        case 7: 
          flashTimer--;
          if (flashTimer <= 0) {
            flashState++;
          }
          break;
        case 8: 
          flashTimer = ((byte)TankGame.randomInt(12));
          flashInterval = ((byte)(2 + TankGame.randomInt(2)));
          flashState++;
          break;
        case 9: 
          if ((flashTimer % flashInterval == 0) && (backdropFlashB != null)) {
            g.drawImage(backdropFlashB, 274 - backX, 75 - (int)backY, 20);
          }
          flashTimer--;
          if (flashTimer <= 0)
          {
            if (TankGame.randomInt(2) == 0) {
              flashState++;
            } else {
              flashState = 6;
            }
          }
          break;
        default: 
          flashState = 0;
        }
        // From here world row y maps to screen row 600 - cameraY - y when drawn at -y. Terrain is
        // drawn before the horizontal translation because drawTerrain adds cameraX itself.
        g.translate(0, -cameraY + 600);
        drawTerrain(g);
        g.translate(-cameraX, 0);
        if (tanks != null) {
          for (int i = 0; i < tanks.length; i++) {
            tanks[i].paint(g, i == currentTankIndex);
          }
        }
        if (activeShell != null) {
          activeShell.paint(g);
        }
        drawSupplyDrop(g);
        // While pendingAction is 4, a red line from the shell's start to its current position is
        // drawn on every other frame.
        if (pendingAction == 4) {
          if (aimBlink == 1)
          {
            aimBlink = 0;
            g.setColor(255, 0, 0);
            g.drawLine(activeShell.startX, -activeShell.startY, activeShell.x, -activeShell.y);
          }
          else
          {
            aimBlink = 1;
          }
        }
        drawPopups(g);
        // Undoes both translations, so the HUD, minimap and messages draw in screen coordinates.
        g.translate(cameraX, cameraY - 600);
        drawHud(g, dt);
        // The minimap is hidden during the shield setup round, while the menu is open and while a
        // dialog is up.
        if ((battlePhase != 9) && (!isInMenu()) && (TankGame.gameScreen.dialog == null)) {
          drawMinimap(g);
        }
        drawMessages(g, dt);
        // The controls hint appears once, after the opening message finishes: hint bit 8 is set
        // and saved before the dialog opens.
        if ((messageState == 4) && (TankGame.gameScreen.dialog == null) && ((TankGame.instance.hintFlags & 0x8) == 0))
        {
          TankGame.instance.hintFlags += 8;
          TankGame.instance.saveGame();
          TankGame.gameScreen.createDialog("Zasi\u0105d\u017a za pulpitem sterowniczym czo\u0142gu i rozpocznij b\u00f3j na \u015bmier\u0107 i \u017cycie. Za pomoc\u0105 klawiszy prawo/lewo ustaw k\u0105t wystrza\u0142u, a g\u00f3ra/d\u00f3\u0142 - jego si\u0142\u0119. Wci\u015bnij Fire by odda\u0107 strza\u0142. G\u00f3rny klawisz funkcyjny s\u0142u\u017cy do wyboru broni, dolny s\u0142u\u017cy prze\u0142\u0105czaniu miedzy trybami: strzelanie, jazda, kamera, zadania, opuszczenie gry (z zapisaniem stanu). Dodatkowo klawisz 0 to prze\u0142\u0105czenie mi\u0119dzy graczami, a 7 - pogl\u0105d mapy. ");
        }
      }
      errorCount = 0;
    }
    catch (Exception e)
    {
      // One failed frame is tolerated. A run of 9 consecutive failures ends the game instead of
      // looping on a broken state.
      if (++errorCount > 8)
      {
        TankGame.instance.exit();
      }
    }
  }
  
  /**
   * Draws the visible terrain one screen column at a time. A column without an array is a single
   * line from its height down to row 0. A column with an array draws each run of solid cells (1 or
   * 4); a run ends at an air, tank or shielded-air cell.
   */
  private static void drawTerrain(Graphics g)
  {
    g.setColor(Palette.palette[paletteIndex]);
    for (int x = 0; x < GameScreen.screenWidth - 29; x++) {
      if (terrainColumns[(x + cameraX)] != null)
      {
        int line = -1;
        for (int i = 0; i < 600; i++) {
          if ((terrainColumns[(x + cameraX)][i] != 1) && (terrainColumns[(x + cameraX)][i] != 4))
          {
            if (((terrainColumns[(x + cameraX)][i] == 0) || (terrainColumns[(x + cameraX)][i] == 2) || (terrainColumns[(x + cameraX)][i] == 3)) && (line >= 0))
            {
              g.drawLine(x, -(i - 1), x, -line);
              line = -1;
            }
          }
          else if (line == -1) {
            line = i;
          }
        }
      }
      else
      {
        g.drawLine(x, -terrainHeights[(x + cameraX)], x, 0);
      }
    }
  }
  
  /**
   * Draws the whole 800 by 600 map scaled into the screen minus a 5-pixel border. It shows a tiled
   * background, terrain, tanks as triangles (red alive, grey dead) and shells as 2-pixel dots. A
   * 320-pixel-wide screen samples about every 2.6th world column.
   */
  private void drawMinimap(Graphics g)
  {
    if (!mapVisible) {
      return;
    }
    float scaleY = (GameScreen.screenHeight - 10) / 600.0F;
    float scaleX = 800.0F / (GameScreen.screenWidth - 10);
    
    float invScaleX = 1.0F / scaleX;
    // Tile counts are rounded up, so a partly covered last row or column of 10-pixel tiles is
    // still drawn; the clip trims it.
    int tilesX = (GameScreen.screenWidth - 10) / 10;
    if ((GameScreen.screenWidth - 10) % 10 > 0) {
      tilesX++;
    }
    int tilesY = (GameScreen.screenHeight - 10) / 10;
    if ((GameScreen.screenHeight - 10) % 10 > 0) {
      tilesY++;
    }
    g.setClip(5, 5, GameScreen.screenWidth - 10, GameScreen.screenHeight - 10);
    for (int j = 0; j < tilesY; j++) {
      for (int i = 0; i < tilesX; i++) {
        g.drawImage(Dialog.gridTile, 5 + i * 10, 5 + j * 10, 0);
      }
    }
    g.setColor(Palette.palette[paletteIndex] + 657930);
    for (int x = 0; x < GameScreen.screenWidth - 10; x++)
    {
      int column = (int)(x * scaleX);
      if (terrainColumns[column] != null)
      {
        byte run = -1;
        int start = -1;
        for (int y = 0; y < 600; y++) {
          // Column arrays are drawn as runs of equal values. Solid ground and tank cells both
          // become lines in the current colour, while air and shield cells start no line.
          if (terrainColumns[column][y] != run)
          {
            if (start >= 0)
            {
              switch (run)
              {
              case 1: 
              case 4: 
                g.drawLine(x + 5, GameScreen.screenHeight - 5 - (int)(scaleY * (y - 1)), x + 5, GameScreen.screenHeight - 5 - (int)(scaleY * start));
                break;
              case 2: 
                g.drawLine(x + 5, GameScreen.screenHeight - 5 - (int)(scaleY * (y - 1)), x + 5, GameScreen.screenHeight - 5 - (int)(scaleY * start));
                break;
              }
              start = -1;
            }
            if ((terrainColumns[column][y] != 0) && (start == -1)) {
              start = y;
            }
            run = terrainColumns[column][y];
          }
        }
      }
      else
      {
        g.drawLine(x + 5, GameScreen.screenHeight - 5 - (int)(scaleY * terrainHeights[column]), x + 5, GameScreen.screenHeight - 5);
      }
    }
    if (tanks != null) {
      for (int i = 0; i < tanks.length; i++)
      {
        int bottom = GameScreen.screenHeight - 5 - (int)(scaleY * tanks[i].posY);
        int top = GameScreen.screenHeight - 5 - (int)(scaleY * (tanks[i].posY + 20));
        int left = 5 + (int)(invScaleX * tanks[i].posX);
        if (tanks[i].hp > 0) {
          g.setColor(255, 0, 0);
        } else {
          g.setColor(128, 128, 128);
        }
        g.fillTriangle(left, top, left + (int)(20.0F * invScaleX / 2.0F), bottom, left + (int)(20.0F * invScaleX), top);
      }
    }
    g.setColor(128, 0, 0);
    // Shells in state 1 are dark red and states 2 and 3 bright red; other states are skipped.
    // Positions are clamped to the map so shells off the edge stay visible on the border.
    for (Shell s = activeShell; s != null; s = s.next)
    {
      if (s.state == 1)
      {
        g.setColor(128, 0, 0);
      }
      else
      {
        if ((s.state != 2) && (s.state != 3)) {
          continue;
        }
        g.setColor(255, 0, 0);
      }
      int shellX;
      if (s.x > 800) {
        shellX = 800;
      } else {
        shellX = s.x;
      }
      if (shellX < 0) {
        shellX = 0;
      }
      int shellY;
      if (s.y > 600) {
        shellY = 600;
      } else {
        shellY = s.y;
      }
      if (shellY < 0) {
        shellY = 0;
      }
      g.fillRect(5 + (int)(invScaleX * shellX), GameScreen.screenHeight - 5 - (int)(shellY * scaleY), 2, 2);
    }
  }
  
  /**
   * Handles a key press. Codes from Integer.MIN_VALUE upward are choices made in the open dialog:
   * each reads which option set the dialog used, closes it, and then acts on
   * CampaignScreen.pendingAction. Next come skip and minimap keys that always work. While an
   * action is pending nothing else is handled; on a human turn in phase 1 the movement, menu, fire
   * and view keys apply.
   */
  public final void onKeyPressed(int keyCode)
  {
    TankGame.gameScreen.suspendKeyHold();
    switch (keyCode)
    {
    case Integer.MIN_VALUE: 
    {
      if (TankGame.gameScreen.dialog == null) {
        return;
      }
      String[] opts = TankGame.gameScreen.dialog.options;
      TankGame.gameScreen.closeDialog();
      // Option sets are compared by reference, which works because dialogs are created with the
      // shared arrays from GameScreen.
      if (opts == GameScreen.OK_OPTIONS)
      {
        checkMissionEnd();
        if ((CampaignScreen.hasDialog) && (TankGame.gameScreen.dialog == null)) {
          TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
        }
        break;
      }
      if (opts == GameScreen.SURRENDER_OPTIONS)
      {
        switch (CampaignScreen.pendingAction)
        {
        case 17: 
          // Backing out of the surrender question brings the menu back with exit highlighted.
          activateMenu(5);
          break;
        }
        break;
      }
      if (opts == GameScreen.NO_YES)
      {
        switch (CampaignScreen.pendingAction)
        {
        case 17: 
          activateMenu(5);
          break;
        case 19: 
          // Marks the task under the dialog cursor as done and reopens the dialog in its current
          // mode so the list updates.
          Profile.taskDone[CampaignScreen.activeDialog.getCursor()] = true;
          CampaignScreen.activeDialog.open(CampaignScreen.activeDialog.getMode(), 0);
          break;
        }
        break;
      }
      if (opts == GameScreen.YES_NO)
      {
        byte action = CampaignScreen.pendingAction;
        
        CampaignScreen.sendPayment(opts);
      }
      break;
    }
    case Integer.MIN_VALUE + 1: 
    {
      if (TankGame.gameScreen.dialog == null) {
        return;
      }
      String[] opts = TankGame.gameScreen.dialog.options;
      TankGame.gameScreen.closeDialog();
      if (opts == GameScreen.NO_YES)
      {
        switch (CampaignScreen.pendingAction)
        {
        case 17: 
        {
          // Surrender: living human tanks die first, with one shared rank, then the living
          // computer tanks with the next rank. In campaign mode humans get no prize and computer
          // tanks 1000. The next update settles deaths, and battleResult 3 stops kill reporting.
          boolean humansKilled = false;
          for (int i = 0; i < tanks.length; i++) {
            if ((tanks[i].hp > 0) && (tanks[i].iq == 0))
            {
              tanks[i].hp = 0;
              tanks[i].shieldOn = 0;
              tanks[i].killOrder = rankCounter;
              humansKilled = true;
            }
          }
          if (humansKilled) {
            rankCounter += 1;
          }
          boolean othersKilled = false;
          for (int i = 0; i < tanks.length; i++) {
            if ((tanks[i].hp > 0) && (tanks[i].iq != 0))
            {
              tanks[i].hp = 0;
              tanks[i].shieldOn = 0;
              tanks[i].killOrder = rankCounter;
              othersKilled = true;
            }
          }
          if (othersKilled) {
            rankCounter += 1;
          }
          if (CampaignScreen.gameMode == 1) {
            for (int i = 0; i < tanks.length; i++) {
              if (tanks[i].iq == 0) {
                tanks[i].prize = 0;
              } else {
                tanks[i].prize = 1000;
              }
            }
          }
          resolveDeaths = true;
          WarMapScreen.battleResult = 3;
          battleNumber = battleCount;
          mapVisible = false;
          break;
        }
        case 19: 
          // Returns to the campaign map as a win for the region: battleResult 1, the slot saved
          // for screen 5, and the battle stopped.
          WarMapScreen.battleResult = 1;
          TankGame.playScreen.stopBattle();
          TankGame.instance.saveSlotState(1, 5);
          TankGame.instance.requestScreen(5);
          break;
        }
        break;
      }
      if (opts == GameScreen.SURRENDER_OPTIONS)
      {
        switch (CampaignScreen.pendingAction)
        {
        case 17: 
          // Only sets the flag; the next dialog-free frame saves and leaves.
          quitRequested = true;
          mapVisible = false;
          break;
        }
        break;
      }
      if (opts == GameScreen.YES_NO)
      {
        switch (CampaignScreen.pendingAction)
        {
        // Each pending action has its own follow-up; the fall-through clears the frozen action so
        // play goes on. Case 11 starts the next turn, and 13 removes the empty super weapon.
        case 6: 
          TankGame.instance.saveSlotState(2, 2);
          TankGame.instance.requestScreen(2);
          return;
        case 7: 
          battlePhase = 3;
          break;
        case 10: 
          battlePhase = 1;
          break;
        case 11: 
          scheduleAction(1, 500);
          battlePhase = 1;
          return;
        case 12: 
          battlePhase = 16;
          break;
        case 13: 
          tanks[currentTankIndex].removeWeapon(tanks[currentTankIndex].weaponIndex);
          return;
        case 14: 
          CampaignScreen.hasDialog = true;
          if (CampaignScreen.activeDialog.getMode() != 1) {
            CampaignScreen.setDialog(1);
          }
          CampaignScreen.activeDialog.open(11, supplyTarget);
          TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
          break;
        case 15: 
          return;
        }
        scheduleAction(0, 0);
      }
      break;
    }
    case Integer.MIN_VALUE + 2: 
    {
      if (TankGame.gameScreen.dialog == null) {
        return;
      }
      String[] opts = TankGame.gameScreen.dialog.options;
      TankGame.gameScreen.closeDialog();
      if (opts == GameScreen.SURRENDER_OPTIONS)
      {
        CampaignScreen.pendingAction = 17;
        if ((CampaignScreen.gameMode == 1) && (WarMapScreen.currentRegion > 1)) {
          TankGame.gameScreen.createDialogWithOptions("Na pewno chcesz si\u0119 podda\u0107? Stracisz \u017cycie...", GameScreen.NO_YES);
        } else {
          TankGame.gameScreen.createDialogWithOptions("Na pewno chcesz si\u0119 podda\u0107?", GameScreen.NO_YES);
        }
      }
      break;
    }
    case -6: 
      // The skip key first turns on fast-forward, and a second press asks to end the battle.
      if (skipState == 1) {
        skipState = 2;
      } else if (skipState == 2) {
        skipRequested = true;
      }
      break;
    case 55: 
    case 109: 
      // Codes 55 and 109 are the characters '7' and 'm', both of which toggle the minimap.
      mapVisible = (!mapVisible);
      break;
    }
    if (pendingAction > 0) {
      return;
    }
    if ((battlePhase == 1) && (tanks[currentTankIndex].iq == 0))
    {
      if (!mapVisible)
      {
        switch (keyCode)
        {
        // Right and left move the menu highlight while the menu is open; otherwise they start a
        // hold with a 500 ms delay before auto-repeat.
        case -4: 
          if (isInMenu())
          {
            nextMenuItem();
            break;
          }
          rightHeld = true;
          rightStart = System.currentTimeMillis();
          rightTick = (rightStart + 500L);
          break;
        case -3: 
          if (isInMenu())
          {
            if (hudState == 4) {
              menuItem = viewMode;
            }
            hudState = 5;
            menuItem -= 1;
            // Moving left skips item 4 outside campaign mode, and wraps from 1 to 5.
            if ((menuItem == 4) && (CampaignScreen.gameMode != 1)) {
              menuItem = 3;
            }
            if (menuItem <= 0) {
              menuItem = 5;
            }
            break;
          }
          leftHeld = true;
          leftStart = System.currentTimeMillis();
          leftTick = (leftStart + 500L);
          break;
        case -2: 
          downHeld = true;
          downStart = System.currentTimeMillis();
          downTick = (downStart + 500L);
          break;
        case -1: 
          upHeld = true;
          upStart = System.currentTimeMillis();
          upTick = (upStart + 500L);
          break;
        }
        switch (keyCode)
        {
        // In aiming mode this key opens the weapon dialog (mode 1) for the current tank.
        case -7: 
          switch (viewMode)
          {
          case 1: 
            mapVisible = false;
            if (CampaignScreen.activeDialog.getMode() != 1) {
              CampaignScreen.setDialog(1);
            }
            CampaignScreen.activeDialog.open(1, currentTankIndex);
            CampaignScreen.hasDialog = true;
            TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
            break;
          }
          break;
        case -6: 
          // The menu key clears all held direction keys so the tank stops turning or driving while
          // the menu is up.
          upHeld = false;
          downHeld = false;
          leftHeld = false;
          rightHeld = false;
          nextMenuItem();
          return;
        case -5: 
          // Select commits the menu item when the menu is open. In aiming mode it fires if the
          // selected weapon has ammo; negative amounts such as unlimited ones also count. In
          // camera mode it recentres on the current tank.
          if (isInMenu())
          {
            hudState = 4;
            handleMenuSelect(menuItem);
            return;
          }
          switch (viewMode)
          {
          case 1: 
          {
            Unit tank = tanks[currentTankIndex];
            if (tank.weaponAmounts[tank.weaponIndex] != 0)
            {
              fireRequested = true;
              return;
            }
            // Mode 3 does not offer drops, so an empty weapon opens the weapon dialog for another
            // pick.
            if (CampaignScreen.gameMode == 3)
            {
              if (CampaignScreen.activeDialog.getMode() != 1) {
                CampaignScreen.setDialog(1);
              }
              CampaignScreen.activeDialog.open(1, currentTankIndex);
              CampaignScreen.hasDialog = true;
              TankGame.gameScreen.showDialog(CampaignScreen.activeDialog);
              return;
            }
            // An empty weapon freezes the turn on action 3 and offers to drop it, phrased
            // differently for items that need technology level 1000.
            scheduleAction(3, 0);
            setSupplyTarget(currentTankIndex, tank.weaponIds[tank.weaponIndex]);
            CampaignScreen.pendingAction = 10;
            if (WeaponTable.requiresTech(tank.weaponIds[tank.weaponIndex], 1000))
            {
              TankGame.gameScreen.createDialogWithOptions("Nie masz ju\u017c " + WeaponTable.getWeaponName(tank.weaponIds[tank.weaponIndex]) + ".\nJest to jedna z superbroni zdobytych na wrogu, kt\u00f3rej nie da si\u0119 kupi\u0107 w sklepie. Mo\u017cesz jednak zam\u00f3wi\u0107 dostaw\u0119 z powietrza.\n Chcesz wezwa\u0107 samolot?", GameScreen.YES_NO);
              return;
            }
            TankGame.gameScreen.createDialogWithOptions("Nie masz ju\u017c " + WeaponTable.getWeaponName(tank.weaponIds[tank.weaponIndex]) + ", ale mo\u017cesz zam\u00f3wi\u0107 zrzut.\n Chcesz wezwa\u0107 samolot? ", GameScreen.YES_NO);
            return;
          }
          case 3: 
            centerOnTank(currentTankIndex);
            break;
          }
          return;
        case 48: 
          // Code 48, the character '0', cycles the camera through all tanks; any tank other than
          // the current one gets a 3-second name popup above it.
          cycleIndex += 1;
          if (cycleIndex >= tanks.length) {
            cycleIndex = 0;
          }
          centerOnTank(cycleIndex);
          if (cycleIndex != currentTankIndex)
          {
            addPopup(tanks[cycleIndex].posX + 10, tanks[cycleIndex].posY + 20 + Fonts.hudFont.height + 6, (byte)1, tanks[cycleIndex].name, 3000);
            return;
          }
          break;
        }
      }
      return;
    }
    // During flight, the menu key detonates a remote-controlled shell for a human shooter.
    if ((battlePhase == 2) && (tanks[currentTankIndex].iq == 0) && (keyCode == -6) && (tanks[currentTankIndex].remoteControlled) && (activeShell != null)) {
      activeShell.detonate();
    }
  }
  
  /**
   * Handles a key release. Releasing a direction key clears its hold flag. In aiming mode during a
   * human turn, a tap of 500 ms or less nudges the angle by one degree or the power by one unit,
   * which gives fine control before auto-repeat starts. Menu key releases then start the commit
   * countdown.
   */
  public final void onKeyReleased(int keyCode)
  {
    switch (keyCode)
    {
    case -4: 
      rightHeld = false;
      // a short tap turns the barrel by a single degree
      if ((viewMode == 1) && (battlePhase == 1) && (tanks[currentTankIndex].iq == 0) && (System.currentTimeMillis() - rightStart <= 500L))
      {
        // Right lowers the angle, the same direction as holding it; the angle stays between 0 and
        // pi.
        tanks[currentTankIndex].angle = ((float)(tanks[currentTankIndex].angle - Math.toRadians(1.0D)));
        if (tanks[currentTankIndex].angle < 0.0F) {
          tanks[currentTankIndex].angle = 0.0F;
        }
      }
      break;
    case -3: 
      leftHeld = false;
      if ((viewMode == 1) && (battlePhase == 1) && (tanks[currentTankIndex].iq == 0) && (System.currentTimeMillis() - leftStart <= 500L))
      {
        tanks[currentTankIndex].angle = ((float)(tanks[currentTankIndex].angle + Math.toRadians(1.0D)));
        if (tanks[currentTankIndex].angle > 3.1415927F) {
          tanks[currentTankIndex].angle = 3.1415927F;
        }
      }
      break;
    case -2: 
      downHeld = false;
      if ((viewMode == 1) && (battlePhase == 1) && (tanks[currentTankIndex].iq == 0) && (System.currentTimeMillis() - downStart <= 500L))
      {
        tanks[currentTankIndex].power -= 1.0F;
        if (tanks[currentTankIndex].power < 10.0F) {
          tanks[currentTankIndex].power = 10.0F;
        }
        tanks[currentTankIndex].shotPower = ((int)tanks[currentTankIndex].power);
      }
      break;
    case -1: 
      upHeld = false;
      if ((viewMode == 1) && (battlePhase == 1) && (tanks[currentTankIndex].iq == 0) && (System.currentTimeMillis() - upStart <= 500L))
      {
        tanks[currentTankIndex].power += 1.0F;
        if (tanks[currentTankIndex].power > 999.0F) {
          tanks[currentTankIndex].power = 999.0F;
        }
        tanks[currentTankIndex].shotPower = ((int)tanks[currentTankIndex].power);
      }
      break;
    }
    if (pendingAction > 0) {
      return;
    }
    if ((battlePhase == 1) && (tanks[currentTankIndex].iq == 0)) {
      switch (keyCode)
      {
      case -6: 
        // Releasing the menu key or a direction key used in the menu starts the 0.75-second
        // countdown that commits the highlighted item.
        releaseMenuKey();
        return;
      case -4: 
        if (isInMenu())
        {
          releaseMenuKey();
          return;
        }
        break;
      case -3: 
        if (isInMenu()) {
          releaseMenuKey();
        }
        break;
      }
    }
  }
  
  /**
   * Handles the outcome of a dialog action. On success each pending action does its follow-up,
   * mostly launching the supply plane with the phase that decides what happens after delivery, and
   * then clears the frozen action. On failure a retry dialog is shown if retry options exist;
   * otherwise a failure message appears and the action is cleared.
   */
  public final void onDialogResult(boolean success)
  {
    if (success)
    {
      switch (CampaignScreen.pendingAction)
      {
      case 6: 
      {
        // Moves the accumulated totalPlayTime bonus into the profile money, saves, and builds the
        // before, bonus and after summary shown on screen 2.
        long before = TankGame.profileData.money;
        long bonus = Profile.totalPlayTime;
        TankGame.profileData.money += Profile.totalPlayTime;
        Profile.totalPlayTime = 0L;
        TankGame.instance.saveSlotState(2, 2);
        CampaignScreen.pendingText = ("Bud\u017cet przed transferem: " + before + "z\u0142\nDo\u0142adowano premi\u0105 z manewr\u00f3w: " + bonus + "z\u0142\nAktualny stan: " + TankGame.profileData.money + "z\u0142");
        TankGame.gameScreen.closeDialog();
        TankGame.instance.requestScreen(2);
        break;
      }
      case 7: 
        TankGame.profileData.addWeapon(24, 1);
        TankGame.instance.saveSlotState(CampaignScreen.gameMode, TankGame.screenId);
        launchSupplyPlane(10);
        TankGame.gameScreen.closeDialog();
        break;
      case 10: 
        launchSupplyPlane(10);
        TankGame.gameScreen.closeDialog();
        break;
      case 11: 
        launchSupplyPlane(12);
        TankGame.gameScreen.closeDialog();
        break;
      case 12: 
        launchSupplyPlane(13);
        TankGame.gameScreen.closeDialog();
        break;
      case 13: 
        launchSupplyPlane(12);
        TankGame.gameScreen.closeDialog();
        break;
      case 14: 
        launchSupplyPlane(15);
        TankGame.gameScreen.closeDialog();
        break;
      case 15: 
      {
        CampaignScreen.hasDialog = true;
        // Completing a task. If this finishes the tasks and the current region's progress is 2,
        // the player is asked whether to return to the map (pendingAction 19). Otherwise any newly
        // completed tasks are announced.
        boolean finished = Profile.completeTask(Profile.rank, CampaignScreen.activeDialog.getCursor());
        TankGame.gameScreen.closeDialog();
        if ((finished) && (WarMapScreen.regionProgress[WarMapScreen.currentRegion] == 2))
        {
          CampaignScreen.pendingAction = 19;
          TankGame.gameScreen.createDialogWithOptions("W\u0142a\u015bnie zmieni\u0142e\u015b bieg historii. Region o kt\u00f3ry grasz zostanie Ci przyznany niezale\u017cnie od wyniku.\nCzy chcesz powr\u00f3ci\u0107 do widoku mapy kampanii?", GameScreen.NO_YES);
          break;
        }
        String tasks = Profile.checkTasks();
        // The map screen is dropped and garbage collection is requested before showing another
        // dialog.
        if (TankGame.mapScreen != null)
        {
          TankGame.mapScreen = null;
          System.gc();
        }
        if (tasks != null)
        {
          CampaignScreen.activeDialog.open(CampaignScreen.activeDialog.getMode(), 0);
          TankGame.instance.soundPlayer.play(10);
          TankGame.gameScreen.createDialogWithOptions("Zaliczy\u0142e\u015b zadania: \n" + tasks, GameScreen.OK_OPTIONS);
        }
        break;
      }
      case 27: 
        TankGame.profileData.addWeapon(28, 1);
        TankGame.instance.saveSlotState(CampaignScreen.gameMode, TankGame.screenId);
        launchSupplyPlane(12);
        TankGame.gameScreen.closeDialog();
        break;
      }
      scheduleAction(0, 0);
      return;
    }
    if (CampaignScreen.smsOptions != null)
    {
      TankGame.gameScreen.createDialogWithOptions("Nie uda\u0142o si\u0119 wys\u0142a\u0107 SMSa. Spr\u00f3bowa\u0107 ponowanie?", CampaignScreen.smsOptions);
      return;
    }
    TankGame.gameScreen.createDialog("Nie uda\u0142o si\u0119 wys\u0142a\u0107 SMSa. Spr\u00f3buj ponownie... ");
    scheduleAction(0, 0);
  }
  
  /**
   * Reads a battle written by save. Every field is read in the same order and width as it was
   * written, so the two methods must change together. The first value is the format version, and
   * older versions fill the missing fields with defaults. tanks must already exist with the same
   * count as when saving.
   */
  public final void load(ByteArrayInputStream bis)
  {
    int version = (int)TankGame.readLong(bis, 4);
    currentTankIndex = ((int)TankGame.readLong(bis, 4));
    battlePhase = ((int)TankGame.readLong(bis, 4));
    rankCounter = ((int)TankGame.readLong(bis, 4));
    jamTimer = TankGame.readFloat(bis);
    cycleIndex = ((int)TankGame.readLong(bis, 4));
    windSpeed = TankGame.readFloat(bis);
    // Versions before 5 stored wind limits in the battle: versions 1 to 4 read both values, and
    // version 0 uses the stored wind's magnitude as the limit.
    if (version < 5) {
      if (version > 0)
      {
        CampaignScreen.windLimit = ((int)TankGame.readLong(bis, 4));
        CampaignScreen.windChange = ((int)TankGame.readLong(bis, 4));
      }
      else
      {
        CampaignScreen.windLimit = (int)Math.abs(windSpeed);
      }
    }
    skipState = (byte)bis.read();
    resolveDeaths = bis.read() == 1;
    if (version > 2) {
      hintShown = (bis.read() == 1);
    } else {
      hintShown = true;
    }
    if (version > 3) {
      paletteIndex = (byte)bis.read();
    } else {
      paletteIndex = 0;
    }
    cameraX = ((int)TankGame.readLong(bis, 4));
    cameraY = ((int)TankGame.readLong(bis, 4));
    targetCameraX = ((int)TankGame.readLong(bis, 4));
    targetCameraY = ((int)TankGame.readLong(bis, 4));
    panStartX = ((int)TankGame.readLong(bis, 4));
    panStartY = ((int)TankGame.readLong(bis, 4));
    requestedX = ((int)TankGame.readLong(bis, 4));
    requestedY = ((int)TankGame.readLong(bis, 4));
    panProgress = TankGame.readFloat(bis);
    viewMode = ((int)TankGame.readLong(bis, 4));
    pendingAction = ((int)TankGame.readLong(bis, 4));
    pendingTimer = TankGame.readFloat(bis);
    // Action 3 waits on a dialog that is not restored, so it is dropped; otherwise the loaded
    // battle would stay frozen.
    if (pendingAction == 3) {
      pendingAction = 0;
    }
    planeX = ((int)TankGame.readLong(bis, 4));
    planeHeight = ((int)TankGame.readLong(bis, 4));
    supplyItem = ((int)TankGame.readLong(bis, 4));
    supplyTarget = ((int)TankGame.readLong(bis, 4));
    dropHeight = ((int)TankGame.readLong(bis, 4));
    dropDrift = ((int)TankGame.readLong(bis, 4));
    bonusTankIndex = ((int)TankGame.readLong(bis, 4));
    for (int i = 0; i < tanks.length; i++)
    {
      tanks[i].posX = ((int)TankGame.readLong(bis, 4));
      tanks[i].posY = ((int)TankGame.readLong(bis, 4));
      tanks[i].angle = TankGame.readFloat(bis);
      tanks[i].shotPower = ((int)TankGame.readLong(bis, 4));
      // Power is restored from the whole-number shotPower, so any fraction of the old power is
      // lost.
      tanks[i].power = tanks[i].shotPower;
      if (tanks[i].direction == null) {
        tanks[i].direction = new Vector2(1.0F, 0.0F);
      }
      tanks[i].direction.x = TankGame.readFloat(bis);
      tanks[i].direction.y = TankGame.readFloat(bis);
      tanks[i].hp = ((int)TankGame.readLong(bis, 4));
      tanks[i].shieldOn = ((int)TankGame.readLong(bis, 4));
      tanks[i].shieldValue = ((int)TankGame.readLong(bis, 4));
      tanks[i].weaponIndex = ((int)TankGame.readLong(bis, 4));
      tanks[i].menuCursor = ((int)TankGame.readLong(bis, 4));
      tanks[i].weaponCount = ((int)TankGame.readLong(bis, 4));
      tanks[i].justHit = (bis.read() == 1);
      tanks[i].airHit = (bis.read() == 1);
      // Derived tank fields are recomputed from the arsenal instead of being stored.
      tanks[i].fuelIndex = tanks[i].findWeapon(WeaponTable.W_FUEL);
      tanks[i].remoteControlled = (tanks[i].findWeapon(29) >= 0);
      tanks[i].strongerExplosives = (tanks[i].findWeapon(30) >= 0);
    }
    // A phase 1 save goes back one tank, wrapping to the last, because startBattle calls nextTurn
    // on resume and that would otherwise skip the saved tank.
    if (battlePhase == 1)
    {
      currentTankIndex -= 1;
      if (currentTankIndex < 0) {
        currentTankIndex = (tanks.length - 1);
      }
    }
    for (int j = 0; j < 800; j++)
    {
      terrainHeights[j] = ((int)TankGame.readLong(bis, 4));
      // A negative height marks a stored full column: 600 cell bytes follow, and the array comes
      // from the spare pool if one is available.
      if (terrainHeights[j] < 0)
      {
        if (spareColumnCount > 0)
        {
          spareColumnCount -= 1;
          terrainColumns[j] = spareColumns[spareColumnCount];
        }
        else
        {
          terrainColumns[j] = new byte[600];
        }
        for (int z = 0; z < 600; z++) {
          terrainColumns[j][z] = ((byte)bis.read());
        }
      }
    }
    // A flag byte of 1 means a shell list follows. A placeholder shell is built and then fills
    // itself from the stream.
    if (bis.read() == 1)
    {
      activeShell = new Shell(1, 0.0F, 0, 0, 0, false, false);
      activeShell.load(bis);
    }
    if (version > 1)
    {
      killsThisTurn = ((int)TankGame.readLong(bis, 4));
      firstHitKills = ((int)TankGame.readLong(bis, 4));
    }
    else
    {
      killsThisTurn = 0;
      firstHitKills = 0;
    }
    messageState = ((byte)bis.read());
    messageTimer = TankGame.readFloat(bis);
    // Every queue slot is cleared first, so entries left over from an earlier battle cannot follow
    // the loaded ones.
    for (int j = 0; j < 25; j++) {
      messageTexts[j] = null;
    }
    int len = (int)TankGame.readLong(bis, 4);
    for (int j = 0; j < len; j++)
    {
      messageTexts[j] = TankGame.readString(bis);
      messageDurations[j] = ((int)TankGame.readLong(bis, 4));
      messageIcons[j] = ((byte)bis.read());
      messageTanks[j] = ((byte)bis.read());
    }
  }
  
  /**
   * Writes the battle state in the layout load expects, under format version 5. Materialised
   * terrain columns are written as a -1 marker followed by 600 cell bytes; other columns as their
   * height. Tank fields follow in tanks order, and the message queue is written up to its first
   * empty slot.
   */
  public final void save(ByteArrayOutputStream bos)
  {
    TankGame.writeLong(bos, 5L, 4);
    TankGame.writeLong(bos, currentTankIndex, 4);
    TankGame.writeLong(bos, battlePhase, 4);
    TankGame.writeLong(bos, rankCounter, 4);
    TankGame.writeFloat(bos, jamTimer);
    TankGame.writeLong(bos, cycleIndex, 4);
    TankGame.writeFloat(bos, windSpeed);
    // Single-byte fields such as flags, the palette and the message state are written with
    // write(int), which keeps only the low 8 bits.
    bos.write(skipState);
    if (resolveDeaths) {
      bos.write(1);
    } else {
      bos.write(0);
    }
    if (hintShown) {
      bos.write(1);
    } else {
      bos.write(0);
    }
    bos.write(paletteIndex);
    TankGame.writeLong(bos, cameraX, 4);
    TankGame.writeLong(bos, cameraY, 4);
    TankGame.writeLong(bos, targetCameraX, 4);
    TankGame.writeLong(bos, targetCameraY, 4);
    TankGame.writeLong(bos, panStartX, 4);
    TankGame.writeLong(bos, panStartY, 4);
    TankGame.writeLong(bos, requestedX, 4);
    TankGame.writeLong(bos, requestedY, 4);
    TankGame.writeFloat(bos, panProgress);
    TankGame.writeLong(bos, viewMode, 4);
    TankGame.writeLong(bos, pendingAction, 4);
    TankGame.writeFloat(bos, pendingTimer);
    TankGame.writeLong(bos, planeX, 4);
    TankGame.writeLong(bos, planeHeight, 4);
    TankGame.writeLong(bos, supplyItem, 4);
    TankGame.writeLong(bos, supplyTarget, 4);
    TankGame.writeLong(bos, dropHeight, 4);
    TankGame.writeLong(bos, dropDrift, 4);
    TankGame.writeLong(bos, bonusTankIndex, 4);
    for (int i = 0; i < tanks.length; i++)
    {
      TankGame.writeLong(bos, tanks[i].posX, 4);
      TankGame.writeLong(bos, tanks[i].posY, 4);
      TankGame.writeFloat(bos, tanks[i].angle);
      TankGame.writeLong(bos, tanks[i].shotPower, 4);
      TankGame.writeFloat(bos, tanks[i].direction.x);
      TankGame.writeFloat(bos, tanks[i].direction.y);
      TankGame.writeLong(bos, tanks[i].hp, 4);
      TankGame.writeLong(bos, tanks[i].shieldOn, 4);
      TankGame.writeLong(bos, tanks[i].shieldValue, 4);
      TankGame.writeLong(bos, tanks[i].weaponIndex, 4);
      TankGame.writeLong(bos, tanks[i].menuCursor, 4);
      TankGame.writeLong(bos, tanks[i].weaponCount, 4);
      if (tanks[i].justHit) {
        bos.write(1);
      } else {
        bos.write(0);
      }
      if (tanks[i].airHit) {
        bos.write(1);
      } else {
        bos.write(0);
      }
    }
    for (int i = 0; i < 800; i++) {
      if (terrainColumns[i] != null)
      {
        TankGame.writeLong(bos, -1L, 4);
        for (int j = 0; j < 600; j++) {
          bos.write(terrainColumns[i][j]);
        }
      }
      else
      {
        TankGame.writeLong(bos, terrainHeights[i], 4);
      }
    }
    if (activeShell == null)
    {
      bos.write(0);
    }
    else
    {
      bos.write(1);
      activeShell.save(bos);
    }
    TankGame.writeLong(bos, killsThisTurn, 4);
    TankGame.writeLong(bos, firstHitKills, 4);
    bos.write(messageState);
    TankGame.writeFloat(bos, messageTimer);
    
    int len = 0;
    while (messageTexts[len] != null) {
      len++;
    }
    TankGame.writeLong(bos, len, 4);
    for (int j = 0; j < len; j++)
    {
      TankGame.writeString(bos, messageTexts[j]);
      TankGame.writeLong(bos, messageDurations[j], 4);
      bos.write(messageIcons[j]);
      
      bos.write(messageTanks[j]);
    }
  }
  
  /**
   * Resets the frame clock before running again, so the first frame after showing does not count
   * the time the screen was hidden.
   */
  public final void onShow()
  {
    lastFrameTime = System.currentTimeMillis();
    resumeBattle();
    running = true;
  }
  
  /**
   * Loads every image, animation frame and popup slot the battle draws, and hands the sound names
   * to the player. It must run before the frame loop. On a fresh battle it also makes a new weapon
   * dialog (mode 1); a resumed battle keeps the loaded dialog.
   */
  public final void loadResources()
  {
    weaponImages = new Image[35];
    for (int i = 0; i < 35; i++) {
      weaponImages[i] = null;
    }
    if ((backgroundImage == null) || (blankIcon == null))
    {
      // One shared background image also serves as blankIcon, the HUD frame for the angle and
      // power panels.
      backgroundImage = TankGame.loadImage("w_back");
      blankIcon = backgroundImage;
    }
    for (int k = 0; k < 35; k++) {
      if (weaponImages[k] == null) {
        weaponImages[k] = TankGame.loadImage(WeaponTable.weaponKey(k));
      }
    }
    quitRequested = false;
    
    panelBottom = TankGame.loadImage("g_tlo_2");
    panelWind = TankGame.loadImage("g_tlo_3");
    windRightImage = TankGame.loadImage("g_wiatrp");
    windLeftImage = TankGame.loadImage("g_wiatrl");
    hpBarImage = TankGame.loadImage("g_bar_hp");
    shieldBarImage = TankGame.loadImage("g_bar_shield");
    timeBarImage = TankGame.loadImage("g_czas_bar");
    timeBarBack = TankGame.loadImage("g_czas_tlo");
    
    hpIcon = TankGame.loadImage("g_ico_hp");
    shieldIcon = TankGame.loadImage("g_ico_shield");
    aimImage1 = TankGame.loadImage("g_aim_b1");
    aimImage2 = TankGame.loadImage("g_aim_b2");
    airIcon = TankGame.loadImage("g_ico_air");
    
    // The backdrop and its two flash images are picked by palette index, and palette 0 is used
    // here.
    paletteIndex = 0;
    backdropImage = TankGame.loadImage("bat_" + paletteIndex);
    backdropFlashA = TankGame.loadImage("batp1_" + paletteIndex);
    backdropFlashB = TankGame.loadImage("batp2_" + paletteIndex);
    
    moveIcon = TankGame.loadImage("g_BB_move");
    moveSbIcon = TankGame.loadImage("g_BB_move_sb");
    moveBbIcon = TankGame.loadImage("g_BB_move_bb");
    cameraIcon = TankGame.loadImage("g_BB_kamera");
    fireIcon = TankGame.loadImage("g_BB_fire");
    
    softMoveIcon = TankGame.loadImage("g_soft_move");
    softCameraIcon = TankGame.loadImage("g_soft_kamera");
    softFireIcon = TankGame.loadImage("g_soft_fire");
    softWeaponIcon = TankGame.loadImage("g_soft_weapon");
    softSkipIcon = TankGame.loadImage("g_soft_skip");
    softRemoteIcon = TankGame.loadImage("g_soft_remote");
    softRankIcon = TankGame.loadImage("g_soft_rank");
    softOminIcon = TankGame.loadImage("g_soft_omin");
    
    // Menu icons reuse the soft-key images; exit uses the campaign screen's exit image.
    menuMoveIcon = softMoveIcon;
    menuCameraIcon = softCameraIcon;
    menuFireIcon = softFireIcon;
    menuRankIcon = softRankIcon;
    menuExitIcon = CampaignScreen.softExitImage;
    
    selectIcon = TankGame.loadImage("CM_Sel");
    if (!resumed) {
      CampaignScreen.setDialog(1);
    }
    planeImage = TankGame.loadImage("b_plane");
    supplyImage = TankGame.loadImage("b_supply");
    supplyWidth = supplyImage.getWidth();
    // Each tank loads its own images, using its index and whether the battle is resumed.
    for (int i = 0; i < tanks.length; i++) {
      tanks[i].loadImages(i, resumed);
    }
    weaponFrames = new Image[7][];
    weaponFrames[0] = new Image[10];
    for (int i = 0; i < 10; i++) {
      weaponFrames[0][i] = TankGame.loadImage("w20_" + i);
    }
    weaponFrames[1] = new Image[8];
    for (int i = 0; i < 8; i++) {
      weaponFrames[1][i] = TankGame.loadImage("w10_" + i);
    }
    weaponFrames[2] = new Image[4];
    for (int i = 0; i < 4; i++) {
      weaponFrames[2][i] = TankGame.loadImage("wEMP_" + i);
    }
    weaponFrames[3] = new Image[7];
    for (int i = 0; i < 7; i++) {
      weaponFrames[3][i] = TankGame.loadImage("w10z_" + i);
    }
    weaponFrames[4] = new Image[9];
    for (int i = 0; i < 9; i++) {
      weaponFrames[4][i] = TankGame.loadImage("w20z_" + i);
    }
    weaponFrames[5] = new Image[6];
    for (int i = 0; i < 6; i++) {
      weaponFrames[5][i] = TankGame.loadImage("w10a_" + i);
    }
    weaponFrames[6] = new Image[6];
    for (int i = 0; i < 6; i++) {
      weaponFrames[6][i] = TankGame.loadImage("w20a_" + i);
    }
    effectFrames = new Image[12][];
    
    effectFrames[0] = new Image[4];
    for (int i = 0; i < 4; i++) {
      effectFrames[0][i] = TankGame.loadImage("fROL_" + i);
    }
    effectFrames[1] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[1][0] = TankGame.loadImage("f10");
    }
    effectFrames[2] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[2][0] = TankGame.loadImage("f20");
    }
    effectFrames[3] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[3][0] = TankGame.loadImage("f10z");
    }
    effectFrames[4] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[4][0] = TankGame.loadImage("f20z");
    }
    effectFrames[5] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[5][0] = TankGame.loadImage("f10a");
    }
    effectFrames[6] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[6][0] = TankGame.loadImage("f20a");
    }
    effectFrames[7] = new Image[2];
    for (int i = 0; i < 2; i++) {
      effectFrames[7][i] = TankGame.loadImage("ftes_" + i);
    }
    effectFrames[8] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[8][0] = TankGame.loadImage("femp");
    }
    effectFrames[9] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[9][0] = TankGame.loadImage("fMIRV");
    }
    effectFrames[10] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[10][0] = TankGame.loadImage("fCI");
    }
    effectFrames[11] = new Image[1];
    for (int i = 0; i <= 0; i++) {
      effectFrames[11][0] = TankGame.loadImage("ftel");
    }
    if (!CampaignScreen.hasDialog) {
      CampaignScreen.setDialog(1);
    }
    // Ten popup slots, all starting free because new byte arrays are zero.
    popupX = new int[10];
    popupY = new int[10];
    popupTexts = new String[10];
    popupTypes = new byte[10];
    popupTimers = new float[10];
    lastFrameTime = System.currentTimeMillis();
    TankGame.instance.soundPlayer.setSources(soundNames);
  }
  
  /**
   * Drops terrain, images, frames and popups and asks for garbage collection. With a game mode
   * active and reason 2 or 5, it also ends the campaign game through CampaignScreen.endGame. After
   * this call loadResources and startBattle must run again before the battle can be shown.
   */
  public final void releaseResources(int reason)
  {
    terrainHeights = null;
    for (int m = 0; m < 800; m++) {
      terrainColumns[m] = null;
    }
    terrainColumns = null;
    spareColumnCount = 0;
    for (int m = 0; m < 800; m++) {
      spareColumns[m] = null;
    }
    spareColumns = null;
    for (int i = 0; i < tanks.length; i++) {
      tanks[i].release();
    }
    planeImage = null;
    supplyImage = null;
    backdropImage = null;
    backdropFlashA = null;
    backdropFlashB = null;
    panelBottom = null;
    panelWind = null;
    windRightImage = null;
    windLeftImage = null;
    hpBarImage = null;
    shieldBarImage = null;
    timeBarImage = null;
    timeBarBack = null;
    
    hpIcon = null;
    airIcon = null;
    shieldIcon = null;
    aimImage1 = null;
    aimImage2 = null;
    moveIcon = null;
    moveBbIcon = null;
    moveSbIcon = null;
    cameraIcon = null;
    fireIcon = null;
    
    softMoveIcon = null;
    softCameraIcon = null;
    softFireIcon = null;
    softWeaponIcon = null;
    softSkipIcon = null;
    softRemoteIcon = null;
    softRankIcon = null;
    softOminIcon = null;
    
    selectIcon = null;
    
    menuMoveIcon = null;
    menuCameraIcon = null;
    menuFireIcon = null;
    menuRankIcon = null;
    menuExitIcon = null;
    if (CampaignScreen.activeDialog != null) {
      CampaignScreen.activeDialog.release();
    }
    CampaignScreen.activeDialog = null;
    if ((CampaignScreen.gameMode != 0) && ((reason == 2) || (reason == 5))) {
      CampaignScreen.endGame(reason);
    }
    for (int l = 0; l < 10; l++) {
      weaponFrames[0][l] = null;
    }
    weaponFrames[0] = null;
    for (int l = 0; l < 8; l++) {
      weaponFrames[1][l] = null;
    }
    weaponFrames[1] = null;
    for (int l = 0; l < 4; l++) {
      weaponFrames[2][l] = null;
    }
    weaponFrames[2] = null;
    for (int l = 0; l < 7; l++) {
      weaponFrames[3][l] = null;
    }
    weaponFrames[3] = null;
    for (int l = 0; l < 9; l++) {
      weaponFrames[4][l] = null;
    }
    weaponFrames[4] = null;
    weaponFrames = null;
    for (int k = 0; k < 4; k++) {
      effectFrames[0][k] = null;
    }
    effectFrames[0] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[1][0] = null;
    }
    effectFrames[1] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[2][0] = null;
    }
    effectFrames[2] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[3][0] = null;
    }
    effectFrames[3] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[4][0] = null;
    }
    effectFrames[4] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[5][0] = null;
    }
    effectFrames[5] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[6][0] = null;
    }
    effectFrames[6] = null;
    for (int k = 0; k < 2; k++) {
      effectFrames[7][k] = null;
    }
    effectFrames[7] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[8][0] = null;
    }
    effectFrames[8] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[9][0] = null;
    }
    effectFrames[9] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[10][0] = null;
    }
    effectFrames[10] = null;
    for (int k = 0; k <= 0; k++) {
      effectFrames[11][0] = null;
    }
    effectFrames[11] = null;
    effectFrames = null;
    popupX = null;
    popupY = null;
    popupTexts = null;
    popupTypes = null;
    popupTimers = null;
    
    backgroundImage = null;
    blankIcon = null;
    for (int k = 0; k < 35; k++) {
      weaponImages[k] = null;
    }
    TankGame.instance.soundPlayer.release();
    System.gc();
  }
  
  /**
   * Turns an ammo count into HUD text: negative values print as "oo", others as digits, so -1
   * gives "oo" and 7 gives "7".
   */
  private static String formatAmmo(int value)
  {
    if (value < 0) {
      return "oo";
    }
    return "" + value;
  }
  
  /**
   * Draws the screen overlay at fixed positions: wind, soft-key icons for the current phase and
   * skip state, the current tank's weapon, angle and power panel or its driving or camera panel
   * with the menu, hp and shield bars, the aiming countdown and shell markers.
   */
  private void drawHud(Graphics g, float dt)
  {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, GameScreen.screenWidth, 3);
    g.drawImage(CampaignScreen.softBarImage, 291, 0, 0);
    g.drawImage(panelBottom, 0, 218, 0);
    
    g.drawImage(panelWind, 237, 3, 0);
    
    // Wind is shown as its magnitude, with an arrow picked by sign; zero wind shows no arrow.
    Fonts.labelFont.drawString(g, "" + Math.abs((int)windSpeed), 276, 5);
    if (windSpeed > 0.0F) {
      g.drawImage(windRightImage, 257, 5, 0);
    } else if (windSpeed < 0.0F) {
      g.drawImage(windLeftImage, 257, 5, 0);
    }
    if (skipState == 1)
    {
      g.drawImage(CampaignScreen.softImage, 294, 180, 0);
      g.drawImage(softSkipIcon, 296, 183, 0);
    }
    else if (skipState == 2)
    {
      g.drawImage(CampaignScreen.softImage, 294, 180, 0);
      g.drawImage(CampaignScreen.softExitImage, 296, 183, 0);
    }
    if ((CampaignScreen.hasDialog) && (battlePhase == 17))
    {
      if ((CampaignScreen.gameMode == 1) && (TankGame.gameScreen.dialog == CampaignScreen.activeDialog) && (CampaignScreen.activeDialog.getMode() == 7))
      {
        g.drawImage(CampaignScreen.softImage, 294, 180, 0);
        g.drawImage(CampaignScreen.softHideImage, 296, 183, 0);
        if (Profile.rank < 13)
        {
          g.drawImage(CampaignScreen.softImage, 294, 11, 0);
          g.drawImage(softOminIcon, 296, 16, 0);
        }
      }
    }
    else if ((CampaignScreen.hasDialog) && (battlePhase == 19))
    {
      g.drawImage(CampaignScreen.softImage, 294, 11, 0);
      g.drawImage(CampaignScreen.softNextImage, 296, 16, 0);
    }
    if ((battlePhase != 17) && (battlePhase != 18) && (battlePhase != 19))
    {
      Unit tank = tanks[currentTankIndex];
      if ((!CampaignScreen.hasDialog) && (tank.iq == 0) && (battlePhase != 2) && (battlePhase != 16) && (battlePhase != 3) && (battlePhase != 5) && (battlePhase != 6) && (battlePhase != 20) && (battlePhase != 21))
      {
        // Interactive soft keys appear only on a human turn with no dialog, in phases where input
        // or a settle step is under way, and without skip mode.
        if ((skipState == 0) && ((battlePhase == 1) || (battlePhase == 4) || (battlePhase == 10) || (battlePhase == 7) || (battlePhase == 8) || (battlePhase == 22) || (battlePhase == 23))) {
          switch (viewMode)
          {
          case 1: 
          {
            g.drawImage(fireIcon, 278, 76, 0);
            g.drawImage(CampaignScreen.softImage, 294, 180, 0);
            g.drawImage(CampaignScreen.softMenuImage, 296, 183, 0);
            g.drawImage(CampaignScreen.softImage, 294, 11, 0);
            g.drawImage(softWeaponIcon, 296, 16, 0);
            
            g.drawImage(aimImage1, 1, 4, 0);
            g.drawImage(weaponImages[tank.weaponIds[tank.weaponIndex]], 1, 4, 0);
            
            Fonts.labelFont.drawString(g, formatAmmo(tank.weaponAmounts[tank.weaponIndex]), 16, 33, 2);
            
            g.drawImage(blankIcon, 32, 4, 0);
            g.drawImage(aimImage2, 32, 4, 0);
            
            g.setColor(255, 255, 255);
            g.drawLine(47, 19, 47 + (int)(tank.direction.x * 12.0F), 19 + (int)(tank.direction.y * 12.0F));
            
            // The angle is shown folded into 0 to 90 degrees, so 120 degrees displays as 60.
            int ag = (int)Math.toDegrees(tank.angle);
            if (ag > 90) {
              ag = 180 - ag;
            }
            Fonts.labelFont.drawString(g, "" + ag, 46, 23, 2);
            g.drawImage(blankIcon, 63, 4, 0);
            Fonts.labelFont.drawString(g, "moc:", 79, 9, 2);
            Fonts.labelFont.drawString(g, "" + tank.shotPower, 77, 18, 2);
            
            // Power bar of up to 21 pixels: (shotPower - 10) / 989 * 21, so 999 fills it and 505
            // gives 10.
            int po = (int)((tank.shotPower - 10) / 989.0F * 21.0F);
            g.setColor(255, 39, 39);
            g.drawLine(68, 29, po + 68, 29);
            drawMenu(g, dt);
            break;
          }
          case 2: 
          {
            g.drawImage(moveIcon, 278, 76, 0);
            if (tank.findWeapon(26) >= 0) {
              g.drawImage(moveBbIcon, 300, 112, 0);
            } else {
              g.drawImage(moveSbIcon, 300, 112, 0);
            }
            g.drawImage(CampaignScreen.softImage, 294, 180, 0);
            g.drawImage(CampaignScreen.softMenuImage, 296, 183, 0);
            float perc;
            // The fuel gauge needle angle is (fraction + 0.5) * pi. Full fuel gives 1.5 * pi,
            // pointing up on screen; empty gives 0.5 * pi, pointing down. The fraction is capped
            // at 1 and counts as 0 without fuel.
            if (tank.fuelIndex >= 0) {
              perc = (float)tank.weaponAmounts[tank.fuelIndex] / WeaponTable.getStartingAmount(WeaponTable.W_FUEL, tank);
            } else {
              perc = 0.0F;
            }
            if (perc > 1.0F) {
              perc = 1.0F;
            }
            float needle = (perc + 0.5F) * 3.1415927F;
            g.setColor(255, 255, 255);
            g.drawLine(317, 120, 317 + (int)(Math.cos(needle) * 26.0D), 120 + (int)(Math.sin(needle) * 26.0D));
            drawMenu(g, dt);
            break;
          }
          case 3: 
            g.drawImage(cameraIcon, 278, 76, 0);
            g.drawImage(CampaignScreen.softImage, 294, 180, 0);
            g.drawImage(CampaignScreen.softMenuImage, 296, 183, 0);
            
            drawMenu(g, dt);
            break;
          }
        }
      }
      else
      {
        g.drawImage(aimImage1, 1, 4, 0);
        g.drawImage(weaponImages[tank.weaponIds[tank.weaponIndex]], 1, 4, 0);
        
        Fonts.labelFont.drawString(g, formatAmmo(tank.weaponAmounts[tank.weaponIndex]), 16, 33, 2);
        
        g.drawImage(blankIcon, 32, 4, 0);
        g.drawImage(aimImage2, 32, 4, 0);
        
        g.setColor(255, 255, 255);
        g.drawLine(47, 19, 47 + (int)(tank.direction.x * 12.0F), 19 + (int)(tank.direction.y * 12.0F));
        
        int ag = (int)Math.toDegrees(tank.angle);
        if (ag > 90) {
          ag = 180 - ag;
        }
        Fonts.labelFont.drawString(g, "" + ag, 46, 23, 2);
        g.drawImage(blankIcon, 63, 4, 0);
        Fonts.labelFont.drawString(g, "moc:", 79, 9, 2);
        Fonts.labelFont.drawString(g, "" + tank.shotPower, 77, 18, 2);
        
        int po = (int)((tank.shotPower - 10) / 989.0F * 21.0F);
        g.setColor(255, 39, 39);
        g.drawLine(68, 29, po + 68, 29);
        if ((CampaignScreen.hasDialog) && (TankGame.gameScreen.dialog == CampaignScreen.activeDialog))
        {
          if ((CampaignScreen.gameMode == 1) && ((CampaignScreen.activeDialog.getMode() == 6) || (CampaignScreen.activeDialog.getMode() == 7)))
          {
            g.drawImage(CampaignScreen.softImage, 294, 180, 0);
            g.drawImage(CampaignScreen.softHideImage, 296, 183, 0);
            if (Profile.rank < 13)
            {
              g.drawImage(CampaignScreen.softImage, 294, 11, 0);
              g.drawImage(softOminIcon, 296, 16, 0);
            }
          }
          else
          {
            g.drawImage(CampaignScreen.softImage, 294, 11, 0);
            g.drawImage(CampaignScreen.softHideImage, 296, 16, 0);
          }
        }
        else if ((battlePhase == 2) && (tank.remoteControlled) && (tank.iq == 0) && (activeShell != null) && (activeShell.isArmed()))
        {
          g.drawImage(CampaignScreen.softImage, 294, 180, 0);
          g.drawImage(softRemoteIcon, 296, 183, 0);
        }
      }
      g.drawImage(hpIcon, 2, 221, 0);
      g.drawImage(shieldIcon, 286, 221, 0);
      // The hp bar is clipped to the fraction of hp left, so 50 of 100 shows half the image; the
      // shield bar works the same way against shieldMax.
      g.setClip(11, 222, (int)(hpBarImage.getWidth() * ((float)tank.hp / tank.maxHp)), hpBarImage.getHeight());
      
      g.drawImage(hpBarImage, 11, 222, 0);
      if (tank.shieldOn != 0)
      {
        g.setClip(207, 222, (int)(shieldBarImage.getWidth() * ((float)tank.shieldValue / tank.shieldMax)), shieldBarImage.getHeight());
        
        g.drawImage(shieldBarImage, 207, 222, 0);
      }
      if ((CampaignScreen.gameMode != 3) && (TankGame.profileData.isDestroyed()) && (tank.iq == 0) && (tank.hp > 0))
      {
        // The countdown bar shows jamTimer as a fraction of 10 seconds, for a living human tank
        // while the countdown applies.
        int timew = (int)(jamTimer / 10.0F * timeBarImage.getWidth());
        g.setClip(3, 231, timeBarBack.getWidth(), timeBarBack.getHeight());
        g.drawImage(timeBarBack, 3, 231, 0);
        g.setClip(3, 233, timew, timeBarImage.getHeight());
        g.drawImage(timeBarImage, 3, 233, 0);
      }
      g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
      Fonts.labelFont.drawString(g, tank.name, 147, 219, 2);
      g.setColor(255, 255, 255);
      // Each shell inside the drawn terrain width gets a 3 by 2 marker on the top edge at its
      // screen x, so a shell above the view can still be followed.
      for (Shell s = activeShell; s != null; s = s.next) {
        if ((s.x - cameraX < GameScreen.screenWidth - 29) && (s.x - cameraX >= 0)) {
          g.fillRect(s.x - cameraX, 0, 3, 2);
        }
      }
    }
  }
}
