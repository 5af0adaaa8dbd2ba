import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LizardCanvas extends AlphaCanvas implements Runnable {
  boolean supportsAlpha;
  static int screenHeight;
  int backKey;
  static boolean soundDisabled;
  static String overlayInfo;
  static final String recordsName;
  static int screenWidth;
  static boolean pointerDown;
  boolean visible = true;
  int gemCountBlink;
  int livesBlink;
  int viewRows;
  int viewHeightFixed;
  int viewCols;
  int viewWidthFixed;
  int cameraX;
  int cameraY;
  int tileHeight;
  int tileWidth;
  static int[] cheatInput;
  static boolean showPaintTime;
  int cheatLength;
  static boolean cheatsEnabled;
  static final int[] CHEAT_CODE;
  static final int[] FPS_CODE;
  public static int sharedTimer;
  boolean hasAmoeba;
  int gemsCollected;
  int gemsNeeded;
  int gemCountFlash;
  int lastGemsCollected;
  int gemTotal;
  int savedLevel;
  int level;
  static long frameTime;
  static boolean overlayActive = false;
  boolean showMinimap;
  int timeFlash;
  int timeFlashMask;
  int scrollDirection;
  int levelEndState;
  int levelEndTimer;
  Sprite exit;
  int splashFadeOffset;
  int pathRows;
  byte[][] pathGrid;
  int pathLeft;
  int pathTop;
  int[] path;
  int[] pathFrames;
  int pathCols;
  int pathRemaining;
  int cameraTargetX;
  int cameraTargetY;
  boolean releaseVirtualKey;
  static long paintTime;
  boolean savingDisabled;
  Graphics bufferGraphics;
  public static LizardCanvas instance;
  public static byte controlMode;
  public static byte hintsMode;
  BitmapFont font;
  boolean gameActive;
  public static byte soundOn;
  public static byte volume;
  String[][] gameTexts;
  public static byte vibrationOn;
  boolean keyHandled;
  boolean levelReady;
  public static int fixedOne;
  int configFlag;
  boolean showingHint;
  Image[] tileImages;
  Image[] animImages;
  byte[] animCodes;
  byte[] tileCodes;
  static final int[] OPAQUE_TILE_IMAGES;
  Image[] arrowImages;
  byte[] arrowCodes;
  byte[] hintCodes;
  Image[] hintImages;
  int gemFlash;
  int exitFrame;
  int gemBlinkFrame;
  int gemBlinkLength;
  int gemBaseFrame;
  int gemBlinkDelay;
  int amoebaFrame;
  int wallFrame;
  int wallAnimLength;
  int wallAnimDelay;
  int amoebaTimer;
  int amoebaInterval;
  boolean inLevel;
  boolean softKeyPressed;
  boolean gameKeyPressed;
  int currentKey;
  int rawKey;
  boolean[] keysDown;
  boolean keyProcessed;
  boolean keyReleasePending;
  static int maxSoundIndex;
  int lastSpriteIndex;
  static long frameStart;
  boolean textForward;
  int startBlink;
  int levelTextAnim;
  int levelTime;
  int levelCount;
  byte[] levelIds;
  byte[] levelGemsNeeded;
  static int[][] bestResults;
  static final int[] MAP_SIZES;
  static boolean loading;
  static int loadProgress;
  Image splashImage;
  String splashText;
  Image splashBanner;
  int bannerStage;
  int bannerTopY;
  int bannerRestY;
  int bannerY;
  int pressBlink;
  int splashStage;
  int splashOffset;
  int splashSpeed;
  MenuScreen menu;
  int[][] map;
  int mapRows;
  int mapCols;
  int maxPathLength;
  int maxLevelReached;
  boolean inMenu;
  boolean menuKeyLock;
  int keyRepeatTimer;
  Image[] mapButtonImages;
  static final int[] MINIMAP_COLORS;
  int minimapScale;
  private Random random;
  public static String storePrefix;
  int animCharStart;
  int animCharIndex;
  int lives;
  Sprite[] sprites;
  int spriteCount;
  static boolean paintedSincePress;
  boolean freeLook;
  int lookLastX;
  int lookLastY;
  int prevTextProgress;
  int prevMinutes;
  int prevSeconds;
  int dragLastX;
  int dragLastY;
  int dragAccumX;
  int dragAccumY;
  int dragCellX;
  int dragCellY;
  boolean animateText;
  int pathLength;
  boolean splashActive;
  int savedPoints;
  Sprite player;
  int invulnerableTicks;
  long lastTapTime;
  int invulnerableTimer;
  int dugTile;
  int dugX;
  int dugY;
  int savedLives;
  int pushDelay;
  int idleTime;
  int targetX;
  int targetY;
  int idleAnimTimer;
  static boolean pointerActive;
  static boolean pointerPressed;
  static boolean pointerReleased;
  boolean mapButtonHover;
  boolean menuButtonHover;
  boolean draggingPath;
  int previousKey;
  int pushDirection;
  Image[] menuButtonImages;
  int menuButtonBlink;
  int menuButtonTargetOffset;
  int menuButtonOffset;
  static boolean releasePending;
  boolean running = true;
  public static String saveName = "dedmorozx";
  Image backBuffer;
  int bufferMode;
  int viewOffsetX;
  int viewOffsetY;
  boolean pauseRequested;
  static int pointerYOffset;
  static Image[] frameImages;
  static byte[] frameCodes;
  boolean pauseOnStart;
  boolean notStarted;
  static String[][] records;
  static int recordCount;
  static int[] recordScores;
  static int[] recordMinutes;
  static int[] recordSeconds;
  int pauseMenuTimer;
  Thread gameThread;
  int timeTextAnim;
  int hours;
  int minutes;
  static long pressTime;
  static long releaseTime;
  int seconds;
  int savedProgress;
  static boolean vibrationRequested;
  static boolean hasPointer;
  int flyPhone;
  int alphaSupport;
  int hintLine;
  String[][] hints;
  int hintIndex;
  int hintFrame;
  int hintIcon;
  int hintSide;
  int hintLinesPerPage;
  int lastHintGroup;
  int hintTextHeight;
  int hintIconWidth;
  int hintTextWidth;
  boolean evenTick;
  static boolean vibrateMedium;
  static boolean vibrateNormal;
  static boolean vibrateShort;
  static boolean vibrateLong;
  boolean animateMenuText;
  int viewHeight;
  int viewWidth;
  int drawOffsetX;
  int drawOffsetY;
  static int pointerX;
  static int pressX;
  static int pointerY;
  static int pressY;

  static {
    storePrefix = "dedmorozx";
    cheatsEnabled = false;
    showPaintTime = false;
    CHEAT_CODE = new int[]{-7, 50, 50, 50, 53};
    FPS_CODE = new int[]{-7, 56, 56, 56, 53};
    cheatInput = new int[6];
    MINIMAP_COLORS = new int[]{36033, 11660031, 7661310, 7661310, 7661310, 49494, 0, 0, 0, 0, 0, 0, 14549247,
      16776960, 27903, 16777215, 27903, 27903, 0};
    fixedOne = 256;
    OPAQUE_TILE_IMAGES = new int[]{0, 0, 1, 0, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0};
    MAP_SIZES = new int[]{40, 22, 20, 12};
    recordsName = storePrefix + "rtbl";
    bestResults = new int[100][2];
    maxSoundIndex = 8;
    pointerDown = false;
    paintedSincePress = false;
    releasePending = false;
    pointerPressed = false;
    pointerReleased = false;
    pointerActive = false;
  }

  public LizardCanvas() {
    gameActive = true;
    keyRepeatTimer = 0;
    alphaSupport = -1;
    supportsAlpha = false;
    backKey = KEY_POUND;
    gameKeyPressed = false;
    softKeyPressed = false;
    currentKey = 0;
    keysDown = new boolean[40];
    keyProcessed = true;
    keyReleasePending = false;
    menuKeyLock = false;
    keyHandled = false;
    releaseVirtualKey = false;
    cheatLength = 0;
    showingHint = false;
    savingDisabled = false;
    pauseOnStart = false;
    idleAnimTimer = 0;
    evenTick = true;
    wallAnimDelay = 3000;
    exitFrame = 0;
    lastTapTime = 0L;
    draggingPath = false;
    gemFlash = -1;
    startBlink = -1;
    animCharStart = 0;
    animCharIndex = 0;
    animateText = false;
    textForward = true;
    levelTextAnim = 0;
    timeTextAnim = 0;
    timeFlash = -1;
    timeFlashMask = 0;
    livesBlink = -1;
    gemCountBlink = -1;
    minimapScale = -1;
    showMinimap = false;
    hintSide = 0;
    menuButtonBlink = -1;
    menuButtonHover = false;
    mapButtonHover = false;
    splashOffset = 0;
    splashActive = false;
    animateMenuText = true;
    flyPhone = -1;
    bufferMode = -1;
    backBuffer = null;
    bufferGraphics = null;
    notStarted = true;
    random = new Random();
    instance = this;
    screenWidth = getWidth();
    screenHeight = getHeight();
    gameThread = new Thread(this);
  }

  private final void renderFrame() {
    if (!visible) {
      try {
        Thread.sleep(33L);
      } catch (Exception e) {
      }
    }
    long start = System.currentTimeMillis();
    repaint();
    serviceRepaints();
    paintTime = System.currentTimeMillis() - start;
    long elapsed = System.currentTimeMillis() - start;
    if (elapsed < 77L) {
      try {
        Thread.sleep(77L - elapsed);
      } catch (Exception e) {
      }
    }
  }

  private void spawnExplosion(int x, int y, int fromX, int fromY) {
    if (map[y][x] == 0) {
      Sprite blast = allocSprite();
      blast.init(fromX << 8, fromY << 8, 13, 34);
      map[y][x] = blast.type | lastSpriteIndex << 8;
      if (fromX != x || fromY != y) {
        blast.prevX = blast.x;
        blast.prevY = blast.y;
        blast.targetX = (short) (x << 8);
        blast.targetY = (short) (y << 8);
        blast.speed = 32;
      }
    }
  }

  private Sprite allocSprite() {
    if (sprites.length <= spriteCount) {
      Sprite[] grown = new Sprite[sprites.length + 256];
      System.arraycopy(sprites, 0, grown, 0, sprites.length);
      sprites = grown;
    }
    for (int i = 0; i < sprites.length; i++) {
      if (sprites[i] == null) {
        sprites[i] = new Sprite();
        spriteCount++;
        lastSpriteIndex = i;
        return sprites[i];
      }
    }
    return sprites[0];
  }

  final void addRecord(String name, int timeMs, int score) {
    if (recordCount >= 32) {
      recordCount = 31;
    }
    int index = recordCount;
    int totalSeconds = timeMs / 1000;
    int mins = totalSeconds / 60;
    int secs = totalSeconds - mins * 60;
    records[index + 1][0] = name;
    records[index + 1][1] = formatMinSec(mins, secs);
    records[index + 1][2] = "" + score;
    recordMinutes[index] = mins;
    recordSeconds[index] = secs;
    recordScores[index] = score;
    recordCount++;
  }

  private void updatePathFrames() {
    int prevX = player.x >> 8;
    int prevY = player.y >> 8;
    for (int i = 0; i < pathLength - 1; i++) {
      int x = path[i << 1];
      int y = path[(i << 1) + 1];
      int nextX = path[i + 1 << 1];
      int nextY = path[(i + 1 << 1) + 1];
      int fromX = x - prevX;
      int fromY = y - prevY;
      int toX = nextX - x;
      int toY = nextY - y;
      if (fromY != 0) {
        if (fromY < 0) {
          pathFrames[i] = 8;
          if (toX < 0) {
            pathFrames[i] = 2;
          } else if (toX > 0) {
            pathFrames[i] = 0;
          }
        } else {
          pathFrames[i] = 8;
          if (toX < 0) {
            pathFrames[i] = 3;
          } else if (toX > 0) {
            pathFrames[i] = 1;
          }
        }
      } else if (fromX < 0) {
        pathFrames[i] = 9;
        if (toY < 0) {
          pathFrames[i] = 1;
        } else if (toY > 0) {
          pathFrames[i] = 0;
        }
      } else {
        pathFrames[i] = 9;
        if (toY < 0) {
          pathFrames[i] = 3;
        } else if (toY > 0) {
          pathFrames[i] = 2;
        }
      }
      prevX = x;
      prevY = y;
    }
    pathFrames[pathLength - 1] = 10;
  }

  private void clampCamera() {
    if (cameraX < 0) {
      cameraX = 0;
    }
    if (cameraY < 0) {
      cameraY = 0;
    }
    if (cameraX + viewWidthFixed + 256 > mapCols << 8) {
      cameraX = (mapCols << 8) - viewWidthFixed - 255;
    }
    if (cameraY + viewHeightFixed + 256 > mapRows << 8) {
      cameraY = (mapRows << 8) - viewHeightFixed - 255;
    }
  }

  private static boolean matchesCheat(int[] code, int length) {
    for (int i = 0; i < length; i++) {
      if (code[i] != cheatInput[i]) {
        return false;
      }
    }
    return true;
  }

  // Turns every amoeba cell into a gem once it can no longer grow, or always when forced.
  private void solidifyAmoeba(boolean force) {
    boolean enclosed = true;
    for (int y = 1; y < mapRows - 1 && enclosed; y++) {
      for (int x = 1; x < mapCols - 1 && enclosed; x++) {
        if (map[y][x] == 5
            && (map[y][x + 1] <= 1 || map[y][x - 1] <= 1 || map[y + 1][x] <= 1 || map[y - 1][x] <= 1)) {
          enclosed = false;
        }
      }
    }
    if (enclosed || force) {
      for (int y = 1; y < mapRows; y++) {
        for (int x = 1; x < mapCols; x++) {
          if (map[y][x] == 5) {
            map[y][x] = 0;
            Sprite gem = allocSprite();
            gem.init(x << 8, y << 8, 13, 2);
            markSprite(gem, lastSpriteIndex);
          }
        }
      }
      hasAmoeba = false;
    }
  }

  private void unlockKeys() {
    menuKeyLock = false;
    keyHandled = false;
  }

  // 125 marks a free cell and 126 a blocked one for the path search.
  private void preparePathGrid(int left, int top) {
    pathLeft = left;
    pathTop = top;
    int playerY = player.y >> 8;
    int playerX = player.x >> 8;
    pathCols = mapCols - left;
    if (pathCols > viewCols) {
      pathCols = viewCols;
    }
    pathRows = mapRows - top;
    if (pathRows > viewRows) {
      pathRows = viewRows;
    }
    for (int row = 0; row < pathRows; row++) {
      for (int col = 0; col < pathCols; col++) {
        pathGrid[row][col] = 125;
        byte tile = (byte) map[top + row][left + col];
        if ((tile != 11 || playerY != top + row || (left + col - playerX < 0
            ? left + col - 1 < 0 || map[top + row][left + col - 1] != 0
            : left + col + 1 >= mapCols || map[top + row][left + col + 1] != 0)) && tile != 12 && tile != 13
            && tile > 1) {
          pathGrid[row][col] = 126;
        }
      }
    }
  }

  private static boolean charsMatch(char c, char x, boolean ignoreCase) {
    if (c == x) {
      return true;
    }
    if (ignoreCase) {
      if (c >= 'A' && c <= 'Z' && x >= 'a' && x <= 'z' && c - 'A' == x - 'a') {
        return true;
      }
      if (c >= 'a' && c <= 'z' && x >= 'A' && x <= 'Z' && c - 'a' == x - 'A') {
        return true;
      }
      if (c >= '\u0410' && c <= '\u042f' && x >= '\u0430' && x <= '\u044f' && c - '\u0410' == x - '\u0430') {
        return true;
      }
      if (c >= '\u0430' && c <= '\u044f' && x >= '\u0410' && x <= '\u042f' && c - '\u0430' == x - '\u0410') {
        return true;
      }
    }
    return false;
  }

  public final void paintGame(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (menuButtonImages != null) {
      if (!inMenu && !showingHint) {
        menuButtonTargetOffset = 0;
      } else {
        menuButtonTargetOffset = menuButtonImages[0].getWidth() >> 2;
      }
    }
    if (hasPointer && !inMenu && !showingHint) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (menuButtonImages != null) {
        int areaWidth = menuButtonImages[0].getWidth() * 4 / 3;
        int areaHeight = menuButtonImages[0].getHeight() * 4 / 3;
        int height = menuButtonImages[0].getHeight();
        int width = menuButtonImages[0].getWidth();
        int areaX = screenWidth - width - (areaWidth - width >> 1);
        int areaY = screenHeight - frameInfo(tileCodes, 24, 3) - 1 - height - (areaHeight - height >> 1);
        menuButtonHover = false;
        if (isPointerInside(areaX, areaY, areaWidth, areaHeight) && !inMenu) {
          menuButtonHover = true;
        }
        if (isTapped(areaX, areaY, areaWidth, areaHeight)) {
          resetPointer();
          menuButtonBlink = 8;
          requestVibration();
        }
      }
      if (mapButtonImages != null) {
        int areaWidth = mapButtonImages[0].getWidth() * 5 / 3;
        int areaHeight = mapButtonImages[0].getHeight() * 5 / 3;
        int height = mapButtonImages[0].getHeight();
        int areaY = screenHeight - frameInfo(tileCodes, 24, 3) - 1 - height - (areaHeight - height >> 1);
        if (isTapped(0, areaY, areaWidth, areaHeight)) {
          resetPointer();
          requestVibration();
          if (!inMenu) {
            showMinimap = !showMinimap;
          }
        }
        mapButtonHover = false;
        if (isPointerInside(0, areaY, areaWidth, areaHeight)) {
          mapButtonHover = true;
        }
      }
    }
    if (freeLook) {
      if (pointerActive) {
        if (pointerPressed) {
          lookLastY = pointerY;
          lookLastX = pointerX;
        }
        int dy = -(pointerY - lookLastY);
        lookLastY = pointerY;
        int dx = -(pointerX - lookLastX);
        lookLastX = pointerX;
        cameraX += dx << 4;
        cameraY += dy << 4;
      }
      clampCamera();
    }
    drawOffsetX = 0;
    drawOffsetY = font.getHeight() + 2;
    paintTiles(graphics);
    paintExit(graphics, exit);
    paintPath(graphics);
    paintPlayer(graphics, player);
    paintSprites(graphics);
    paintHud(graphics);
    paintMinimap(graphics);
    if (hasPointer) {
      if (menuButtonImages != null) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        if (menuButtonBlink < 0 || menuButtonBlink % 4 > 1) {
          int width = menuButtonImages[0].getWidth();
          int height = menuButtonImages[0].getHeight();
          int x = screenWidth - width + menuButtonOffset - (width >> 5);
          int y = screenHeight - frameInfo(tileCodes, 24, 3) - (height >> 5) - height;
          int frame = 1;
          if (menuButtonTargetOffset != 0) {
            frame = 0;
          }
          graphics.drawImage(menuButtonImages[frame], x, y, 20);
        }
        if (menuButtonBlink >= 0) {
          menuButtonBlink--;
          if (menuButtonBlink < 0) {
            currentKey = KEY_POUND;
            virtualKeyPressed(KEY_POUND);
            releaseVirtualKey = true;
          }
        }
      }
      if (mapButtonImages != null) {
        int frame = 1;
        if (showMinimap) {
          frame = 0;
        }
        int height = mapButtonImages[0].getHeight();
        int x = height >> 5;
        int y = screenHeight - frameInfo(tileCodes, 24, 3) - (height >> 5) - height;
        graphics.drawImage(mapButtonImages[frame], x, y, 20);
      }
    }
    if (menuButtonImages != null && menuButtonBlink < 0 && menuButtonTargetOffset != menuButtonOffset) {
      int step = menuButtonImages[0].getWidth() >> 2;
      if (menuButtonOffset < menuButtonTargetOffset) {
        menuButtonOffset += step;
        if (menuButtonOffset > menuButtonTargetOffset) {
          menuButtonOffset = menuButtonTargetOffset;
        }
      }
      if (menuButtonOffset > menuButtonTargetOffset) {
        menuButtonOffset -= step;
        if (menuButtonOffset < menuButtonTargetOffset) {
          menuButtonOffset = menuButtonTargetOffset;
        }
      }
    }
    paintHint(graphics);
  }

  private void paintHud(Graphics graphics) {
    int lifeIconHeight = frameInfo(tileCodes, 29, 3);
    int topHeight = lifeIconHeight + (lifeIconHeight >> 1);
    paintBar(graphics, -1, topHeight, 25, 1, 84486);
    int top = topHeight;
    int bottomHeight = frameInfo(tileCodes, 24, 3);
    paintBar(graphics, screenHeight - bottomHeight, bottomHeight, 24, 0, 84486);
    int panelWidth = frameInfo(tileCodes, 26, 2);
    int panelHeight = frameInfo(tileCodes, 26, 3);
    int panelY = screenHeight - panelHeight;
    drawTile(graphics, (screenWidth >> 1) - (panelWidth >> 1), panelY, 26);
    int bottom = panelY;
    int fieldHeight = panelY - top;
    if (arrowImages != null) {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      if (controlMode == 2 && !inMenu) {
        try {
          int upHeight = frameInfo(arrowCodes, 6, 3);
          drawArrowFrame(graphics, screenWidth >> 1, top + upHeight, 6, 3);
          int zone = upHeight << 2;
          if (isPointerInside(0, top, screenWidth, zone)) {
            currentKey = KEY_NUM2;
            virtualKeyPressed(KEY_NUM2);
            releaseVirtualKey = true;
          }
          int downWidth = frameInfo(arrowCodes, 7, 2);
          int downHeight = frameInfo(arrowCodes, 7, 3);
          drawArrowFrame(graphics, screenWidth >> 1, bottom - downHeight, 7, 3);
          int buttonWidth = 0;
          if (menuButtonImages != null) {
            buttonWidth = menuButtonImages[0].getWidth() + (menuButtonImages[0].getWidth() >> 5);
          }
          if (isPointerInside(buttonWidth, bottom - zone, screenWidth - (buttonWidth << 1), zone)) {
            currentKey = KEY_NUM8;
            virtualKeyPressed(KEY_NUM8);
            releaseVirtualKey = true;
          }
          int sideZone = downWidth << 1;
          drawArrowFrame(graphics, frameInfo(arrowCodes, 5, 2), top + (fieldHeight >> 1), 5, 3);
          if (isPointerInside(0, top + zone, sideZone, bottom - zone - (top + zone))) {
            currentKey = KEY_NUM4;
            virtualKeyPressed(KEY_NUM4);
            releaseVirtualKey = true;
          }
          int rightWidth = frameInfo(arrowCodes, 4, 2);
          drawArrowFrame(graphics, screenWidth - rightWidth, top + (fieldHeight >> 1), 4, 3);
          if (isPointerInside(screenWidth - sideZone, top + zone, sideZone, bottom - zone - (top + zone))) {
            currentKey = KEY_NUM6;
            virtualKeyPressed(KEY_NUM6);
            releaseVirtualKey = true;
          }
        } catch (Exception e) {
        }
      }
    }
    int centerY = panelY + (panelHeight >> 1);
    int counterWidth = font.stringWidth("000/000");
    int iconWidth = frameInfo(tileCodes, 27, 2);
    int iconHeight = frameInfo(tileCodes, 27, 3);
    int counterX = (screenWidth >> 1) - (counterWidth + iconWidth + (iconWidth >> 1) >> 1);
    if (gemFlash % 4 > 1 || gemFlash < 0) {
      drawTile(graphics, counterX, centerY - (iconHeight >> 1), 27);
    }
    int textX = counterX + ((iconWidth >> 1) + iconWidth);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (gemCountBlink >= 0 && gemCountBlink % 4 <= 1) {
      drawAnimatedText(graphics, MenuScreen.fontSmall, MenuScreen.fontRegular,
        padNumber(gemsCollected, 3) + "/" + padNumber(gemsNeeded, 3), textX, centerY - (font.getHeight() >> 1), 20);
    } else {
      if (lastGemsCollected != gemsCollected) {
        gemCountFlash = 3;
      }
      if (gemCountFlash > 0) {
        drawAnimatedText(graphics, MenuScreen.fontSmall, MenuScreen.fontRegular, padNumber(gemsCollected, 3), textX,
          centerY - (font.getHeight() >> 1), 20);
        font.drawString(graphics, "/" + padNumber(gemsNeeded, 3), textX + font.stringWidth(padNumber(gemsCollected, 3)),
          centerY - (font.getHeight() >> 1), 20);
        gemCountFlash--;
      } else {
        font.drawString(graphics, padNumber(gemsCollected, 3) + "/" + padNumber(gemsNeeded, 3), textX,
          centerY - (font.getHeight() >> 1), 20);
      }
    }
    lastGemsCollected = gemsCollected;
    if (gemsCollected >= gemsNeeded) {
      gemCountBlink++;
    }
    formatLevelTime(levelTime, true);
    String timeLabel = gameTexts[0][1];
    int livesWidth = (frameInfo(tileCodes, 29, 2) + 1) * 3;
    String levelLabel = gameTexts[0][0] + (level + 1);
    int levelWidth = font.stringWidth(levelLabel);
    int timeWidth = font.stringWidth(timeLabel + "00:00");
    if (levelWidth + timeWidth + livesWidth > screenWidth) {
      timeLabel = "";
      timeWidth = font.stringWidth("00:00");
    }
    if (levelWidth + timeWidth + livesWidth + 8 > screenWidth) {
      levelLabel = gameTexts[0][2] + (level + 1);
      levelWidth = font.stringWidth(levelLabel);
    }
    int textY = (topHeight - font.getHeight() >> 1) - 2;
    if (levelTextAnim < levelLabel.length()) {
      animCharStart = levelTextAnim++;
      textForward = true;
      animateText = true;
      animCharIndex = 0;
      drawAnimatedText(graphics, MenuScreen.fontSmall, MenuScreen.fontRegular, levelLabel, 2, textY, 20);
    } else {
      font.drawString(graphics, levelLabel, 2, textY, 20);
    }
    if (timeLabel != null) {
      if (timeTextAnim < timeLabel.length()) {
        animCharStart = timeTextAnim++;
        textForward = false;
        animateText = true;
        animCharIndex = 0;
        drawAnimatedText(graphics, MenuScreen.fontSmall, MenuScreen.fontRegular, timeLabel, screenWidth - 1 - timeWidth,
          textY, 20);
      } else {
        font.drawString(graphics, timeLabel, screenWidth - 1 - timeWidth, textY, 20);
      }
    }
    paintTime(graphics, screenWidth - 1 - timeWidth + font.stringWidth(timeLabel), textY, 20);
    int middle = levelWidth + (screenWidth - timeWidth - 1 - levelWidth >> 1);
    int lifeWidth = frameInfo(tileCodes, 29, 2);
    int lifeHeight = frameInfo(tileCodes, 29, 3);
    int lifeX = middle - (livesWidth >> 1);
    int lifeY = topHeight - lifeHeight >> 1;
    for (int i = 0; i < lives; i++) {
      drawTile(graphics, lifeX, lifeY, 28);
      lifeX += lifeWidth + 1;
    }
    int lost = 3 - lives;
    for (int i = 0; i < lost; i++) {
      drawTile(graphics, lifeX, lifeY, 29);
      if (i == 0 && livesBlink % 4 > 1) {
        drawTile(graphics, lifeX, lifeY, 28);
      }
      lifeX += lifeWidth + 1;
    }
    if (livesBlink >= 0) {
      livesBlink--;
    }
    if (gemFlash >= 0) {
      gemFlash--;
    }
    if (startBlink >= 0) {
      startBlink--;
    }
  }

  private void paintBar(Graphics graphics, int y, int height, int frame, int alignBottom, int color) {
    int frameWidth = frameInfo(tileCodes, frame, 2);
    int frameHeight = frameInfo(tileCodes, frame, 3);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    graphics.setColor(color);
    graphics.fillRect(0, y, screenWidth, height);
    int tileY = y;
    if (alignBottom == 1) {
      tileY = y + height - frameHeight;
    }
    for (int x = 0; x < screenWidth; x += frameWidth) {
      drawTile(graphics, x, tileY, frame);
    }
  }

  private void paintLoading(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    menu.paintHeader(graphics, false);
    int barWidth = (screenWidth - 4) * loadProgress / 100;
    int barY = screenHeight - MenuScreen.readSpriteField(menu.spriteDataA, 8, 3);
    menu.paintSlider(graphics, (barWidth >> 1) + 2, barY, barY, barWidth);
    int boxHeight = font.getHeight() << 3;
    int boxWidth = screenWidth - (screenWidth >> 3);
    menu.scrollX = 0;
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int textY = ((screenHeight >> 3) * 3 >> 1) + (boxHeight >> 1) + font.getHeight();
    menu.paintPanel(graphics, (screenWidth >> 1) - (boxWidth >> 1), (screenHeight >> 3) * 3 >> 1, boxWidth, boxHeight);
    font.drawString(graphics, gameTexts[1][0], screenWidth >> 1, textY, 3);
    font.drawString(graphics, gameTexts[0][0] + (level + 1), screenWidth >> 1, textY - (font.getHeight() << 1), 3);
  }

  private void paintSplash(Graphics graphics) {
    try {
      if (splashImage != null) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.drawImage(splashImage, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
          (screenHeight >> 1) - (splashImage.getHeight() >> 1) + splashOffset, 20);
        if (splashOffset != 0) {
          splashOffset -= splashSpeed;
          if (splashOffset <= 0) {
            splashOffset = 0;
            if (splashStage == 2) {
              splashStage++;
            }
          }
        }
        if (splashFadeOffset != 0) {
          splashFadeOffset -= splashSpeed;
          if (splashFadeOffset <= 0) {
            splashFadeOffset = 0;
            if (splashStage == 4) {
              splashStage++;
            }
          }
        }
        if (splashStage <= 4) {
          int alpha = 0;
          if (splashStage == 2) {
            alpha = 255 * splashOffset / (screenHeight >> 4);
          }
          if (splashStage == 4) {
            alpha = 255 * splashFadeOffset / (screenHeight >> 4);
          }
          if (supportsAlpha) {
            fillAlphaRect(graphics, (screenWidth >> 1) - (splashImage.getWidth() >> 1),
              (screenHeight >> 1) - (splashImage.getHeight() >> 1) + splashOffset, splashImage.getWidth(),
              splashImage.getHeight(), 0, alpha);
          }
        }
      }
      if (splashBanner != null && splashFadeOffset == 0) {
        graphics.drawImage(splashBanner, screenWidth >> 1, bannerY, 17);
        int step = splashBanner.getHeight() >> 2;
        if (bannerStage == 0) {
          if (bannerY > bannerTopY) {
            bannerY -= step;
            if (bannerY <= bannerTopY) {
              bannerY = bannerTopY;
              bannerStage++;
            }
          }
        } else if (bannerStage == 1) {
          int backStep = step >> 1;
          backStep++;
          if (bannerY < bannerRestY) {
            bannerY += backStep;
            if (bannerY >= bannerRestY) {
              bannerY = bannerRestY;
              bannerStage++;
            }
          }
        }
        if (splashBanner != null && bannerY == bannerRestY && bannerStage > 0 && pressBlink >= 0) {
          pressBlink += 32;
          if (pressBlink > 128) {
            int height = font.getHeight() + (font.getHeight() >> 1);
            if (supportsAlpha) {
              fillAlphaRect(graphics, 0, (screenHeight >> 1) - (height >> 1), screenWidth, height, 0, 64);
            } else {
              graphics.setColor(4473924);
              graphics.fillRect(0, (screenHeight >> 1) - (height >> 1), screenWidth, height);
            }
            font.drawString(graphics, splashText, screenWidth >> 1, screenHeight >> 1, 3);
            if (pressBlink > 256) {
              pressBlink -= 256;
            }
          }
          if (isTapped(0, 0, screenWidth, screenHeight)) {
            virtualKeyPressed(KEY_NUM5);
            releaseVirtualKey = true;
            requestVibration();
          }
        }
      }
    } catch (Exception e) {
    }
  }

  private void paintTiles(Graphics graphics) {
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int startX = (cameraX >> 8) - 1;
    int startY = (cameraY >> 8) - 1;
    if (startX < 0) {
      startX = 0;
    }
    if (startY < 0) {
      startY = 0;
    }
    int endX = startX + viewCols + 3;
    int endY = startY + viewRows + 4;
    if (endX >= mapCols) {
      endX = mapCols - 1;
    }
    if (endY >= mapRows) {
      endY = mapRows - 1;
    }
    int originX = (-(cameraX * (tileWidth << 8)) >> 16) + drawOffsetX + viewOffsetX;
    int originY = (-(cameraY * (tileHeight << 8)) >> 16) + drawOffsetY + viewOffsetY;
    for (int y = startY; y < endY; y++) {
      for (int x = startX; x < endX; x++) {
        int frame = tileFrame(map[y][x] & 0xff, x, y);
        drawTile(graphics, x * tileWidth + originX, y * tileHeight + originY, frame);
      }
    }
  }

  private void paintMinimap(Graphics graphics) {
    int rows = map.length;
    int cols = map[0].length;
    if (showMinimap) {
      if ((this.minimapScale + 1) * cols < screenWidth && (this.minimapScale + 1) * rows < screenHeight) {
        this.minimapScale++;
      }
    } else if (this.minimapScale >= 0) {
      this.minimapScale--;
    }
    if (this.minimapScale < 1) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int cellHeight = this.minimapScale;
    int cellWidth = this.minimapScale;
    int mapWidth = cellWidth * cols;
    int mapHeight = cellHeight * rows;
    int left = (screenWidth >> 1) - (mapWidth >> 1);
    int top = (screenHeight >> 1) - (mapHeight >> 1);
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < cols; x++) {
        int tile = map[y][x] & 0xff;
        graphics.setColor(MINIMAP_COLORS[tile]);
        graphics.fillRect(left + x * cellWidth, top + y * cellHeight, cellWidth, cellHeight);
      }
    }
  }

  private void paintExit(Graphics graphics, Sprite sprite) {
    if (sprite == null) {
      return;
    }
    if ((sprite.flags & 8) > 0) {
      return;
    }
    int originX = (-(cameraX * (tileWidth << 8)) >> 16) + drawOffsetX + viewOffsetX;
    int originY = (-(cameraY * (tileHeight << 8)) >> 16) + drawOffsetY + viewOffsetY;
    int spriteX = (sprite.x + 128) * (tileWidth << 8) >> 16;
    int spriteY = (sprite.y + 128) * (tileHeight << 8) >> 16;
    int frame = 0;
    int shift = 0;
    switch (sprite.type) {
      case 11:
        frame = 75;
        if (sprite.lastState == 4) {
          shift = 2;
        }
        if (sprite.lastState == 5) {
          shift = 1;
        }
        break;
      case 12:
        frame = 0;
        break;
      case 13:
        frame = gemBaseFrame + gemBlinkFrame;
        break;
      case 14:
      case 16:
        frame = sprite.baseFrame + sprite.frame;
        break;
      case 15:
        frame = 20 + exitFrame;
        break;
      default:
        break;
    }
    if (sprite.type == 13 && sprite.state == 6) {
      if (sprite.frame < 2) {
        drawTileFrame(graphics, spriteX + originX, spriteY + originY, frame, 3);
      }
      drawAnimFrame(graphics, spriteX + originX, spriteY + originY, 0 + sprite.frame, 3);
      return;
    }
    drawTileFrame(graphics, spriteX + originX, spriteY + originY + shift, frame, 3);
  }

  private void paintSprites(Graphics graphics) {
    int originX = (-(cameraX * (tileWidth << 8)) >> 16) + drawOffsetX + viewOffsetX;
    int originY = (-(cameraY * (tileHeight << 8)) >> 16) + drawOffsetY + viewOffsetY;
    for (int i = 0; i < sprites.length; i++) {
      Sprite sprite = sprites[i];
      if (sprite != null && (sprite.flags & 8) <= 0 && sprite.type != 12 && sprite.x >= cameraX - 256
          && sprite.x <= cameraX + viewWidthFixed && sprite.y >= cameraY - 256
          && sprite.y <= cameraY + viewHeightFixed) {
        int spriteX = (sprite.x + 128) * (tileWidth << 8) >> 16;
        int spriteY = (sprite.y + 128) * (tileHeight << 8) >> 16;
        int frame = 0;
        int shift = 0;
        switch (sprite.type) {
          case 11:
            frame = 75;
            if (sprite.lastState == 4) {
              shift = 2;
            }
            if (sprite.lastState == 5) {
              shift = 1;
            }
            break;
          case 12:
            frame = 0;
            break;
          case 13:
            frame = gemBaseFrame + gemBlinkFrame;
            break;
          case 14:
          case 16:
            frame = sprite.baseFrame + sprite.frame;
            break;
          case 15:
            continue;
          default:
            break;
        }
        if (sprite.type == 13 && sprite.state == 6) {
          if (sprite.frame <= 2) {
            drawTileFrame(graphics, spriteX + originX, spriteY + originY, frame, 3);
          }
          drawAnimFrame(graphics, spriteX + originX, spriteY + originY, 0 + sprite.frame, 3);
        } else {
          drawTileFrame(graphics, spriteX + originX, spriteY + originY + shift, frame, 3);
        }
      }
    }
  }

  private void appendPathPoint() {
    path[pathLength << 1] = dragCellX;
    path[(pathLength << 1) + 1] = dragCellY;
    pathLength++;
    updatePathFrames();
  }

  private void paintPlayer(Graphics graphics, Sprite sprite) {
    try {
      if (sprite == null) {
        return;
      }
      if ((sprite.flags & 8) > 0) {
        return;
      }
      int originX = (-(cameraX * (tileWidth << 8)) >> 16) + drawOffsetX + viewOffsetX;
      int originY = (-(cameraY * (tileHeight << 8)) >> 16) + drawOffsetY + viewOffsetY;
      int spriteX = (sprite.x + 128) * (tileWidth << 8) >> 16;
      int spriteY = (sprite.y + 128) * (tileHeight << 8) >> 16;
      if (dugTile >= 0 && player.isMoving() && dugX > 0) {
        drawTile(graphics, dugX * tileWidth + originX, dugY * tileHeight + originY, tileFrame(dugTile, dugX, dugY));
      }
      if (invulnerableTimer >= 0 && invulnerableTimer % 500 > 250) {
        return;
      }
      drawTileFrame(graphics, spriteX + originX, spriteY + originY, sprite.baseFrame + sprite.frame, 3);
      if (showingHint || showMinimap || menuButtonBlink >= 0 || mapButtonHover || menuButtonHover) {
        return;
      }
      int size = tileWidth;
      int centerX = spriteX + originX;
      int centerY = spriteY + originY;
      if (isTapped(centerX - (size >> 1), centerY - (size >> 1), size, size) && !freeLook
          || isTapped(0, 0, screenWidth, screenHeight) && freeLook) {
        if (System.currentTimeMillis() - lastTapTime > 500L) {
          lastTapTime = System.currentTimeMillis();
        } else {
          handleGameKey(KEY_NUM0, true);
          lastTapTime = 0L;
        }
        requestVibration();
      }
      if (controlMode <= 1) {
        if (draggingPath && pointerReleased && pathLength > 0) {
          draggingPath = false;
          pathRemaining = pathLength;
          updatePathFrames();
          targetX = path[pathLength - 1 << 1];
          targetY = path[(pathLength - 1 << 1) + 1];
          resetPointer();
        }
        if (pointerActive) {
          if (pointerPressed) {
            if (isPointerInside(centerX - (size >> 1), centerY - (size >> 1), size, size)) {
              draggingPath = true;
              dragLastX = pointerX;
              dragLastY = pointerY;
              dragCellX = player.x >> 8;
              dragCellY = player.y >> 8;
              dragAccumX = pointerX - (centerX - (size >> 1));
              dragAccumY = pointerY - (centerY - (size >> 1));
              pathLength = 0;
              requestVibration();
            } else {
              draggingPath = false;
            }
          } else if (draggingPath) {
            int dx = pointerX - dragLastX;
            dragLastX = pointerX;
            int dy = pointerY - dragLastY;
            dragLastY = pointerY;
            dragAccumX += dx;
            dragAccumY += dy;
            if (dragAccumX > tileWidth) {
              dragAccumX -= tileWidth;
              if (pathLength < maxPathLength) {
                dragCellX++;
                appendPathPoint();
              }
            }
            if (dragAccumX < 0) {
              dragAccumX += tileWidth;
              if (pathLength < maxPathLength) {
                dragCellX--;
                appendPathPoint();
              }
            }
            if (dragAccumY > tileWidth) {
              dragAccumY -= tileWidth;
              if (pathLength < maxPathLength) {
                dragCellY++;
                appendPathPoint();
              }
            }
            if (dragAccumY < 0) {
              dragAccumY += tileWidth;
              if (pathLength < maxPathLength) {
                dragCellY--;
                appendPathPoint();
              }
            }
          }
        }
      }
      if (freeLook || levelEndTimer >= 0) {
        return;
      }
      if (!draggingPath && controlMode <= 1 && !inMenu && pointerDown && pointerPressed) {
        requestVibration();
        int relX = pointerX - originX;
        int relY = pointerY - originY;
        if (relY > 0) {
          int cellX = relX / tileWidth;
          int cellY = relY / tileWidth;
          if (cellY < 0) {
            cellY = 0;
          }
          if (cellX < 0) {
            cellX = 0;
          }
          if (cellY >= mapRows) {
            cellY = mapRows - 1;
          }
          if (cellX >= mapCols) {
            cellX = mapCols - 1;
          }
          targetX = cellX;
          targetY = cellY;
        }
      }
    } catch (Exception e) {
    }
  }

  private void drawTileFrame(Graphics graphics, int x, int y, int frame, int anchor) {
    frameImages = tileImages;
    frameCodes = tileCodes;
    drawFrame(graphics, x, y, frame, anchor);
  }

  private void drawTile(Graphics graphics, int x, int y, int frame) {
    drawTileFrame(graphics, x, y, frame, 20);
  }

  private void drawAnimFrame(Graphics graphics, int x, int y, int frame, int anchor) {
    frameImages = animImages;
    frameCodes = animCodes;
    drawFrame(graphics, x, y, frame, anchor);
  }

  private void drawArrowFrame(Graphics graphics, int x, int y, int frame, int anchor) {
    frameImages = arrowImages;
    frameCodes = arrowCodes;
    drawFrame(graphics, x, y, frame, anchor);
  }

  private void drawHintFrame(Graphics graphics, int x, int y, int frame, int anchor) {
    frameImages = hintImages;
    frameCodes = hintCodes;
    drawFrame(graphics, x, y, frame, anchor);
  }

  // Each frame takes 7 bytes: source x, source y, width, height, offset x, offset y, image index.
  static final void drawFrame(Graphics g, int x, int y, int frame, int anchor) {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    int base = frame * 7;
    int width = frameCodes[base + 2] & 0xFF;
    int height = frameCodes[base + 3] & 0xFF;
    int offsetX = 0;
    int offsetY = 0;
    if ((anchor & Graphics.BOTTOM) > 0) {
      offsetY = 0 - height;
    }
    if ((anchor & Graphics.VCENTER) > 0) {
      offsetY -= height >> 1;
    }
    if ((anchor & Graphics.RIGHT) > 0) {
      offsetX = 0 - width;
    }
    if ((anchor & Graphics.HCENTER) > 0) {
      offsetX -= width >> 1;
    }
    int x0 = x + (offsetX + frameCodes[base + 4]);
    int y0 = y + (offsetY + frameCodes[base + 5]);
    int newX0 = x0;
    int newY0 = y0;
    int nW = width;
    int nH = height;
    if (newX0 < clipX) {
      nW -= clipX - x0;
      newX0 = clipX;
    }
    if (newY0 < clipY) {
      nH -= clipY - y0;
      newY0 = clipY;
    }
    if (newX0 + nW > clipX + clipWidth) {
      nW -= newX0 + nW - (clipX + clipWidth);
    }
    if (newY0 + nH > clipY + clipHeight) {
      nH -= newY0 + nH - (clipY + clipHeight);
    }
    g.setClip(newX0, newY0, nW, nH);
    int imgX0 = x0 - (frameCodes[base + 0] & 0xFF);
    int imgY0 = y0 - (frameCodes[base + 1] & 0xFF);
    byte imgN = frameCodes[base + 6];
    g.drawImage(frameImages[imgN], imgX0, imgY0, 20);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private void drawAnimatedText(Graphics graphics, BitmapFont highlight, BitmapFont base, String text, int x, int y,
      int anchor) {
    drawAnimatedTextRange(graphics, highlight, base, text, 0, text.length(), x, y);
  }

  private void drawAnimatedTextRange(Graphics graphics, BitmapFont highlight, BitmapFont base, String text, int start,
      int count, int x, int y) {
    int shiftY = base.getHeight() - highlight.getHeight() >> 1;
    if (animateText) {
      if (textForward) {
        for (int i = start; i < start + count; i++) {
          if (animCharStart <= animCharIndex) {
            char character = text.charAt(i);
            highlight.drawChar(graphics, character, x + (base.charWidth(character) - highlight.charWidth(character) >> 1),
              y + shiftY, 20);
            x += base.charWidth(character);
          } else {
            char character = text.charAt(i);
            x += base.drawChar(graphics, character,
              x + (base.charWidth(character) - highlight.charWidth(character) >> 1), y, 20);
          }
          animCharIndex++;
        }
        return;
      }
      int right = x + base.stringWidth(text);
      for (int i = start + count - 1; i >= start; i--) {
        if (animCharStart <= animCharIndex) {
          char character = text.charAt(i);
          right -= base.charWidth(character);
          highlight.drawChar(graphics, character,
            right + (base.charWidth(character) - highlight.charWidth(character) >> 1), y + shiftY, 20);
        } else {
          char character = text.charAt(i);
          right -= base.charWidth(character);
          base.drawChar(graphics, character, right + (base.charWidth(character) - highlight.charWidth(character) >> 1),
            y, 20);
        }
        animCharIndex++;
      }
      return;
    }
    for (int i = start; i < start + count; i++) {
      char character = text.charAt(i);
      highlight.drawChar(graphics, character, x + (base.charWidth(character) - highlight.charWidth(character) >> 1),
        y + shiftY, 20);
      x += base.charWidth(character);
    }
  }

  private void paintTime(Graphics graphics, int x, int y, int anchor) {
    String secondsPad = "";
    String minutesPad = "";
    if (seconds < 10) {
      secondsPad = "0";
    }
    if (minutes < 10) {
      minutesPad = "0";
    }
    String secondsText = secondsPad + seconds;
    String minutesText = minutesPad + minutes;
    String minutesLabel = minutesText + ":";
    animateText = false;
    if (prevMinutes != minutes) {
      timeFlash = 3;
      timeFlashMask |= 4;
    }
    if ((timeFlashMask & 4) > 0) {
      drawAnimatedText(graphics, MenuScreen.fontSmall, MenuScreen.fontRegular, minutesLabel, x, y, anchor);
    } else {
      MenuScreen.fontRegular.drawString(graphics, minutesLabel, x, y, anchor);
    }
    int secondsX = x + MenuScreen.fontRegular.stringWidth(minutesLabel);
    if (prevSeconds != seconds) {
      timeFlash = 3;
      timeFlashMask |= 2;
    }
    if ((timeFlashMask & 2) > 0) {
      drawAnimatedText(graphics, MenuScreen.fontSmall, MenuScreen.fontRegular, secondsText, secondsX, y, anchor);
    } else {
      MenuScreen.fontRegular.drawString(graphics, secondsText, secondsX, y, anchor);
    }
    if (timeFlash > 0) {
      timeFlash--;
      if (timeFlash <= 0) {
        timeFlashMask = 0;
      }
    }
  }

  private void paintPath(Graphics graphics) {
    if (arrowImages == null) {
      return;
    }
    if (!draggingPath && (pathRemaining < 1 || pathLength < 1)) {
      return;
    }
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int originX = (-(cameraX * (tileWidth << 8)) >> 16) + drawOffsetX + viewOffsetX;
    int originY = (-(cameraY * (tileHeight << 8)) >> 16) + drawOffsetY + viewOffsetY;
    int start = pathLength - pathRemaining;
    if (draggingPath) {
      start = 0;
    }
    for (int i = start; i < pathLength; i++) {
      int cellX = path[i << 1];
      int cellY = path[(i << 1) + 1];
      int x = cellX * tileWidth + originX;
      int y = cellY * tileHeight + originY;
      int frame = pathFrames[i];
      drawArrowFrame(graphics, x + (tileWidth >> 1), y + (tileHeight >> 1), frame, 3);
    }
  }

  private void paintHint(Graphics graphics) {
    if (!showingHint) {
      return;
    }
    if (isTapped(0, 0, screenWidth, screenHeight) && !inMenu) {
      handleGameKey(KEY_NUM5, true);
      resetPointer();
      requestVibration();
    }
    menu.scrollX = 0;
    int boxHeight = hintTextHeight + 10;
    int textY = screenHeight - boxHeight + 5;
    int textX = hintIconWidth >> 1;
    menu.paintPanel(graphics, 0, screenHeight - boxHeight, screenWidth, boxHeight);
    graphics.setClip(0, 0, screenWidth, screenHeight);
    if (hintIcon >= 0) {
      int iconX = 0;
      int iconY = screenHeight - boxHeight - frameInfo(hintCodes, hintIcon, 3);
      if (hintSide != 0) {
        iconX = screenWidth - frameInfo(hintCodes, hintIcon, 2);
      }
      hintFrame++;
      if (hintFrame > 2) {
        hintFrame = 1;
      }
      if (menu.charTarget < 2) {
        hintFrame = 0;
      }
      if (menu.charTarget == prevTextProgress) {
        hintFrame = 0;
      }
      drawHintFrame(graphics, iconX, iconY, hintIcon + hintFrame, 20);
    }
    graphics.setClip(textX, textY, hintTextWidth, hintTextHeight);
    menu.paintTextBlock(graphics, textX, textY, hintTextWidth, hintTextHeight, hintLine, hintLinesPerPage);
    menu.updateScroll(false);
  }

  // Wave search from the target (0) towards the start (127) over the visible part of the map.
  private boolean findPath(int fromX, int fromY, int toX, int toY) {
    try {
      pathLength = 0;
      byte step = 0;
      int startX = fromX - pathLeft;
      int startY = fromY - pathTop;
      int endX = toX - pathLeft;
      int endY = toY - pathTop;
      pathGrid[endY][endX] = 0;
      pathGrid[startY][startX] = 127;
      byte[][] grid = pathGrid;
      for (; step < 100; step++) {
        for (int row = 0; row < pathRows; row++) {
          for (int col = 0; col < pathCols; col++) {
            if (step == grid[row][col]) {
              int left = col - 1;
              if (left >= 0) {
                if (grid[row][left] == 127) {
                  tracePath(startX, startY, endX, endY, step);
                  return true;
                }
                if (grid[row][left] == 125) {
                  grid[row][left] = (byte) (step + 1);
                }
              }
              int right = col + 1;
              if (right < pathCols) {
                if (grid[row][right] == 127) {
                  tracePath(startX, startY, endX, endY, step);
                  return true;
                }
                if (grid[row][right] == 125) {
                  grid[row][right] = (byte) (step + 1);
                }
              }
              int up = row - 1;
              if (up >= 0) {
                if (grid[up][col] == 127) {
                  tracePath(startX, startY, endX, endY, step);
                  return true;
                }
                if (grid[up][col] == 125) {
                  grid[up][col] = (byte) (step + 1);
                }
              }
              int down = row + 1;
              if (down < pathRows) {
                if (grid[down][col] == 127) {
                  tracePath(startX, startY, endX, endY, step);
                  return true;
                }
                if (grid[down][col] == 125) {
                  grid[down][col] = (byte) (step + 1);
                }
              }
            }
          }
        }
      }
      return false;
    } catch (Exception e) {
    }
    return false;
  }

  private void tracePath(int startX, int startY, int endX, int endY, int steps) {
    byte[][] grid = pathGrid;
    int[] points = path;
    int x = startX;
    int y = startY;
    pathLength = 0;
    for (int i = steps - 1; i >= 0; i--) {
      int nextX;
      int nextY;
      if (grid[y][x - 1] < grid[y][x + 1]) {
        nextX = x - 1;
        nextY = y;
      } else {
        nextX = x + 1;
        nextY = y;
      }
      if (grid[y - 1][x] < grid[nextY][nextX]) {
        nextX = x;
        nextY = y - 1;
      }
      if (grid[y + 1][x] < grid[nextY][nextX]) {
        nextX = x;
        nextY = y + 1;
      }
      points[pathLength << 1] = nextX + pathLeft;
      points[(pathLength << 1) + 1] = nextY + pathTop;
      pathLength++;
      if (pathLength >= maxPathLength - 1) {
        return;
      }
      x = nextX;
      y = nextY;
    }
    points[pathLength << 1] = endX + pathLeft;
    points[(pathLength << 1) + 1] = endY + pathTop;
    pathLength++;
  }

  private void releaseLevelResources() {
    sprites = null;
    map = null;
    tileImages = null;
    animImages = null;
    tileCodes = null;
    animCodes = null;
    pathGrid = null;
    path = null;
    arrowImages = null;
    arrowCodes = null;
    menuButtonImages = null;
  }

  private void releaseHints() {
    hints = null;
    hintCodes = null;
    hintImages = null;
    menu.clearText();
  }

  private void resetSettings() {
    soundOn = 0;
    volume = 4;
    vibrationOn = 1;
    controlMode = 0;
    configFlag = 1;
    savedLevel = 0;
    savedProgress = 0;
    savedPoints = 0;
    maxLevelReached = 0;
    hintsMode = 1;
    for (int i = 0; i < 100; i++) {
      bestResults[i][0] = 0;
      bestResults[i][1] = 0;
    }
  }

  private void loadSettings() {
    try {
      byte[] data = ResourceStore.readRecord(storePrefix + "cfg");
      soundOn = data[0];
      volume = data[1];
      vibrationOn = data[2];
      configFlag = data[3];
      savedLevel = data[4];
      savedProgress = ResourceStore.readInt(data, 5);
      savedPoints = ResourceStore.readInt(data, 9);
      savedLives = data[13];
      maxLevelReached = data[14];
      hintsMode = data[15];
      controlMode = data[16];
      int offset = 17;
      for (int i = 0; i < 100; i++) {
        bestResults[i][0] = ResourceStore.readInt(data, offset);
        offset += 4;
        bestResults[i][1] = ResourceStore.readInt(data, offset);
        offset += 4;
      }
    } catch (Exception e) {
      resetSettings();
    }
    applySettingsToMenu();
  }

  private void handleGameKey(int key, boolean force) {
    if (keyHandled && !force) {
      return;
    }
    if (key == KEY_POUND) {
      openPauseMenu();
    }
    if (showingHint) {
      if (key == KEY_NUM5) {
        keyHandled = true;
        if (menu.charTarget != prevTextProgress) {
          menu.charTarget = 65535;
        } else if (hintLine + hintLinesPerPage < menu.wrappedLines.length) {
          hintLine += hintLinesPerPage;
          menu.charTarget = 0;
        } else {
          hintIndex++;
          showingHint = hintIndex < hints.length;
          if (showingHint && Integer.parseInt(hints[hintIndex][0]) == 9) {
            showingHint = false;
          }
          if (!showingHint) {
            releaseHints();
            return;
          }
          prepareHint(null, 0, 0);
        }
      } else {
        if (key == KEY_NUM8) {
          menu.scrollAccel = 1;
          return;
        }
        if (key == KEY_NUM2) {
          menu.scrollAccel = -1;
        }
      }
      return;
    }
    if (freeLook) {
      switch (key) {
        case KEY_STAR:
          showMinimap = !showMinimap;
          keyHandled = true;
          break;
        case KEY_NUM0:
          freeLook = !freeLook;
          keyHandled = true;
          return;
        case KEY_NUM1:
          cameraY -= 192;
          cameraX -= 192;
          return;
        case KEY_NUM2:
          cameraY -= 192;
          return;
        case KEY_NUM3:
          cameraY -= 192;
          cameraX += 192;
          return;
        case KEY_NUM4:
          cameraX -= 192;
          return;
        case KEY_NUM6:
          cameraX += 192;
          return;
        case KEY_NUM7:
          cameraY += 192;
          cameraX -= 192;
          return;
        case KEY_NUM8:
          cameraY += 192;
          return;
        case KEY_NUM9:
          cameraY += 192;
          cameraX += 192;
          return;
        default:
          break;
      }
      return;
    }
    switch (key) {
      case KEY_STAR:
        showMinimap = !showMinimap;
        keyHandled = true;
        break;
      case KEY_NUM0:
        freeLook = !freeLook;
        keyHandled = true;
        return;
      case KEY_NUM1:
        if (cheatsEnabled) {
          int next = level + 1;
          if (next >= levelCount) {
            next = levelCount - 1;
          }
          if (!savingDisabled) {
            savedLevel = next;
          }
          startLevel(false, next, true);
          keyHandled = true;
        }
        return;
      case KEY_NUM3:
        if (cheatsEnabled) {
          savedLevel += 9;
          completeLevel();
        }
        keyHandled = true;
        return;
      case KEY_NUM7:
        if (cheatsEnabled) {
          int previous = level - 1;
          if (previous < 0) {
            previous = 0;
          }
          if (!savingDisabled) {
            savedLevel = previous;
          }
          startLevel(false, previous, true);
          keyHandled = true;
        }
        return;
      case KEY_NUM9:
        if (cheatsEnabled) {
          completeLevel();
        }
        keyHandled = true;
        return;
      default:
        break;
    }
  }

  private void saveSettings() {
    byte[] data = new byte[864];
    data[0] = soundOn;
    data[1] = volume;
    data[2] = vibrationOn;
    data[3] = (byte) configFlag;
    data[4] = (byte) savedLevel;
    ResourceStore.writeInt(savedProgress, data, 5);
    ResourceStore.writeInt(savedPoints, data, 9);
    data[13] = (byte) savedLives;
    data[14] = (byte) maxLevelReached;
    data[15] = hintsMode;
    data[16] = controlMode;
    int offset = 17;
    for (int i = 0; i < 100; i++) {
      ResourceStore.writeInt(bestResults[i][0], data, offset);
      offset += 4;
      ResourceStore.writeInt(bestResults[i][1], data, offset);
      offset += 4;
    }
    ResourceStore.saveRecord(storePrefix + "cfg", data);
  }

  final void show() {
    Display.getDisplay(NET_Lizard.instance).setCurrent(this);
    gameThread.start();
  }

  private void updateSplash() {
    splashActive = true;
    try {
      switch (splashStage) {
        case 1:
          splashImage = ImageLoader.loadImage("/lz.png");
          splashBanner = null;
          splashOffset = screenHeight >> 4;
          splashSpeed = 1;
          splashStage = 2;
          pressBlink = -1;
          splashFadeOffset = 0;
          break;
        case 3: {
          splashImage = null;
          try {
            Thread.sleep(2500L);
          } catch (Exception e) {
          }
          splashImage = loadImage("/or.png");
          if (splashImage != null) {
            splashBanner = loadImage("/or_f.png");
            bannerY = screenHeight + 1;
            bannerRestY = screenHeight - (screenHeight >> 1) + ((screenHeight >> 1) - splashBanner.getHeight() >> 1);
            bannerTopY = bannerRestY - (splashBanner.getHeight() >> 1);
            bannerStage = 0;
          }
          if (splashImage == null) {
            splashBanner = null;
            initGame();
            if (soundDisabled) {
              menu.openScreen(200);
            } else {
              menu.openScreen(100);
            }
            splashActive = false;
            break;
          }
          splashOffset = 0;
          splashFadeOffset = screenHeight >> 4;
          splashStage = 4;
          if (hasPointer) {
            splashText = menu.menuStrings[10][1];
          } else {
            splashText = menu.menuStrings[10][0];
          }
          pressBlink = 0;
          if (!supportsAlpha) {
            splashFadeOffset = 0;
          }
          break;
        }
        case 6:
          splashImage = null;
          splashBanner = null;
          splashActive = false;
          break;
        case 666:
          renderFrame();
          initGame();
          splashActive = false;
          try {
            Thread.sleep(100L);
          } catch (Exception e) {
            return;
          }
          break;
        default:
          return;
      }
    } catch (Exception e) {
    }
  }

  private static int findHintGroup(String[][] texts, int group) {
    int current = 1;
    int start = 0;
    if (group == 0) {
      return 0;
    }
    for (int i = 0; i < texts.length; i++) {
      if (Integer.parseInt(texts[i][0]) == 9) {
        if (group == current) {
          start = i + 1;
        }
        current++;
      }
    }
    return start;
  }

  private static int countHintGroups(String[][] texts) {
    int count = 1;
    try {
      for (int i = 0; i < texts.length; i++) {
        if (Integer.parseInt(texts[i][0]) == 9) {
          count++;
        }
      }
      return count;
    } catch (Exception e) {
      System.out.println("err");
    }
    return count;
  }

  private int tileFrame(int tile, int x, int y) {
    int frame = 37;
    if (tile < 10) {
      switch (tile) {
        case 1: {
          frame = 34;
          int below = y + 1;
          if (below < map.length) {
            int belowTile = map[below][x] & 0xff;
            if (belowTile != 2) {
              if (belowTile != 1) {
                frame = 35;
              }
              break;
            }
            frame = 34;
          }
          break;
        }
        case 2:
          frame = 38 + wallFrame;
          break;
        case 5:
          frame = 30 + amoebaFrame;
          break;
        default:
          break;
      }
    }
    int above;
    int aboveTile;
    if (frame == 37 && (above = y - 1) >= 0 && ((aboveTile = map[above][x] & 0xff) == 1 || aboveTile == 2)) {
      frame = 36;
    }
    return frame;
  }

  private static int frameInfo(byte[] byteArray, int num, int addr) {
    return byteArray[num * 7 + addr] & 0xFF;
  }

  public static String padNumber(int number, int digits) {
    String n = "" + number;
    int lessDigits = digits - n.length();

    if (lessDigits > 0) {
      String zeroes = "";
      for (int i = 0; i < lessDigits; ++i) {
        zeroes += "0";
      }
      return zeroes + number;
    }

    return n;
  }

  public final void hideNotify() {
    try {
      visible = false;
      super.hideNotify();
    } catch (Exception e) {
    }
  }

  private void initGame() {
    running = setupGame();
    frameStart = System.currentTimeMillis();
    frameTime = 0L;
  }

  private void loadMenu() {
    ResourceStore.create();
    font = MenuScreen.fontRegular;
    gameTexts = ResourceStore.parseTable("game_s");
    menu = new MenuScreen();
    menu.loadItemTable("menu");
  }

  private void resetAnimations(boolean randomGem) {
    wallAnimDelay = 2000;
    wallFrame = 0;
    wallAnimLength = 0;
    gemBlinkDelay = 4000;
    gemBlinkFrame = 0;
    gemBlinkLength = 0;
    amoebaFrame = 0;
    exitFrame = 0;
    if (randomGem) {
      switch (ResourceStore.randomInt(4)) {
        case 1:
          gemBaseFrame = 51;
          return;
        case 2:
          gemBaseFrame = 47;
          return;
        case 3:
          gemBaseFrame = 55;
          break;
        default:
          gemBaseFrame = 43;
          return;
      }
    }
  }

  private boolean setupGame() {
    resetKeys();
    unlockKeys();
    inLevel = false;
    menu.attachGame(this);
    loadSettings();
    SoundPlayer.volume = volume * 25;
    SoundPlayer.applyVolume();
    menu.openScreen(200);
    inMenu = true;
    gameActive = false;
    font = MenuScreen.fontRegular;
    resetSoundDisabled();
    loadLevelList();
    records = new String[33][3];
    recordMinutes = new int[32];
    recordSeconds = new int[32];
    recordScores = new int[32];
    records[0][0] = menu.menuStrings[10][0];
    records[0][1] = "";
    records[0][2] = "";
    lastHintGroup = -1;
    loadRecords();
    return true;
  }

  final void startLevel(boolean restore, int index, boolean randomGem) {
    level = index;
    if (level > maxLevelReached) {
      maxLevelReached = level;
    }
    if (level >= levelCount) {
      exitLevel(1200, true);
      return;
    }
    stopSound();
    menu.unloadScreen(-1, true);
    beginLoading();
    inLevel = true;
    menu.clearSprites();
    advanceLoading(20, 100L);
    byte mapId = levelIds[index];
    String mapName = "l" + (mapId + 1);
    if (mapId < 9) {
      mapName = "l0" + (mapId + 1);
    }
    showingHint = hintsMode == 1 && !restore;
    loadGraphics(showingHint);
    advanceLoading(10, 100L);
    createSpritePool(128);
    levelEndTimer = -1;
    levelEndState = 0;
    scrollDirection = 0;
    levelTime = 0;
    amoebaTimer = 0;
    amoebaInterval = 125;
    pushDelay = 0;
    player = allocSprite();
    player.init(256, 1280, 12, 0);
    player.baseFrame = 0;
    exit = allocSprite();
    exit.init(0, 0, 15, 0);
    gemsNeeded = 0;
    gemCountBlink = -1;
    if (restore) {
      loadSavedGame();
    } else {
      loadMap(mapName, 0, null);
      lives = 3;
      gemsCollected = 0;
      if (levelGemsNeeded[mapId] == 0) {
        gemsNeeded = gemTotal;
      } else {
        gemsNeeded = levelGemsNeeded[mapId] & 0xff;
      }
    }
    prepareHint(null, 3, 1);
    placeSprites();
    tileWidth = frameInfo(tileCodes, 38, 2);
    tileHeight = frameInfo(tileCodes, 38, 3);
    resetAnimations(randomGem);
    viewWidth = screenWidth;
    viewHeight = screenHeight - (font.getHeight() * 2 + 4);
    viewHeight = screenHeight - (frameInfo(tileCodes, 25, 3) + frameInfo(tileCodes, 24, 3));
    int iconHeight = frameInfo(tileCodes, 29, 3);
    int topHeight = iconHeight + (iconHeight >> 1);
    viewOffsetX = 0;
    viewOffsetY = topHeight >> 1;
    viewCols = viewWidth / tileWidth + 2;
    viewRows = viewHeight / tileHeight + 2;
    viewWidthFixed = (viewWidth << 8) / tileWidth;
    viewHeightFixed = (viewHeight << 8) / tileHeight;
    pathGrid = new byte[viewRows][viewCols];
    maxPathLength = viewCols + viewRows;
    path = new int[maxPathLength + 1 << 1];
    pathFrames = new int[maxPathLength + 1];
    levelTextAnim = 0;
    timeTextAnim = 0;
    invulnerableTicks = -1;
    invulnerableTimer = 0;
    startBlink = 24;
    idleTime = 0;
    if (!savingDisabled && !restore) {
      saveGame();
    }
    targetX = player.x >> 8;
    targetY = player.y >> 8;
    for (int i = 0; i < 8; i++) {
      advanceLoading(10, 50L);
    }
    endLoading();
    menu.unloadScreen(-1, true);
    unlockKeys();
    resetKeys();
    if (menuButtonImages != null) {
      menuButtonTargetOffset = menuButtonImages[0].getWidth();
      menuButtonOffset = menuButtonTargetOffset;
    }
    if (hasPointer) {
      pauseRequested = pauseOnStart;
      pauseOnStart = false;
    } else {
      pauseRequested = false;
      pauseOnStart = false;
    }
    levelReady = true;
  }

  private void loadLevelList() {
    levelGemsNeeded = ResourceStore.instance.loadResource("levels");
    levelCount = 0;
    levelIds = new byte[100];
    for (int i = 0; i < 100; i++) {
      String name = "l" + (i + 1);
      if (i < 9) {
        name = "l0" + (i + 1);
      }
      if (ResourceStore.instance.exists(ResourceStore.toImagePath(name))) {
        levelIds[levelCount++] = (byte) i;
      }
    }
  }

  private void beginLoading() {
    loadProgress = 0;
    loading = true;
    gameActive = false;
    inMenu = false;
    menu.loadScreenImages(-1, true);
  }

  private void createSpritePool(int size) {
    sprites = new Sprite[size];
    spriteCount = 0;
  }

  private static void resetSoundDisabled() {
    soundDisabled = false;
  }

  private void resetKeys() {
    currentKey = 0;
    rawKey = 0;
    keyProcessed = true;
    keyReleasePending = false;
  }

  protected final void keyPressed(int keyCode) {
    try {
      keyCode = AlphaCanvas.identity(keyCode);
    } catch (Exception e) {
    }
    if (Overlay.handleKey(keyCode)) {
      return;
    }
    this.rawKey = keyCode;
    if (keyCode == -1) {
      keyCode = KEY_NUM2;
    }
    if (keyCode == -2) {
      keyCode = KEY_NUM8;
    }
    if (keyCode == -3) {
      keyCode = KEY_NUM4;
    }
    if (keyCode == -4) {
      keyCode = KEY_NUM6;
    }
    if (keyCode == -6 || keyCode == -5) {
      keyCode = KEY_NUM5;
    }
    if (keyCode == -7) {
      keyCode = backKey;
    }
    if (keyCode != KEY_STAR && keyCode != backKey && keyCode != KEY_NUM0) {
      gameKeyPressed = true;
      softKeyPressed = false;
    } else {
      softKeyPressed = true;
      gameKeyPressed = false;
    }
    keyProcessed = false;
    previousKey = currentKey;
    currentKey = keyCode;
    try {
      keysDown[keyCode - KEY_POUND] = true;
    } catch (Exception e) {
    }
  }

  protected final void virtualKeyPressed(int keyCode) {
    if (Overlay.handleKey(keyCode)) {
      return;
    }
    this.rawKey = keyCode;
    if (keyCode == -1) {
      keyCode = KEY_NUM2;
    }
    if (keyCode == -2) {
      keyCode = KEY_NUM8;
    }
    if (keyCode == -3) {
      keyCode = KEY_NUM4;
    }
    if (keyCode == -4) {
      keyCode = KEY_NUM6;
    }
    if (keyCode == -6 || keyCode == -5) {
      keyCode = KEY_NUM5;
    }
    if (keyCode == -7) {
      keyCode = backKey;
    }
    if (keyCode != KEY_STAR && keyCode != backKey && keyCode != KEY_NUM0) {
      gameKeyPressed = true;
      softKeyPressed = false;
    } else {
      softKeyPressed = true;
      gameKeyPressed = false;
    }
    keyProcessed = false;
    previousKey = currentKey;
    currentKey = keyCode;
    try {
      keysDown[keyCode - KEY_POUND] = true;
    } catch (Exception e) {
    }
  }

  protected final void keyReleased(int keyCode) {
    try {
      keyCode = AlphaCanvas.identity(keyCode);
    } catch (Exception e) {
    }
    if (Overlay.isKeyBlocked()) {
      return;
    }
    if (keyCode == -1) {
      keyCode = KEY_NUM2;
    }
    if (keyCode == -2) {
      keyCode = KEY_NUM8;
    }
    if (keyCode == -3) {
      keyCode = KEY_NUM4;
    }
    if (keyCode == -4) {
      keyCode = KEY_NUM6;
    }
    if (keyCode == -6 || keyCode == -5) {
      keyCode = KEY_NUM5;
    }
    if (keyCode == -7) {
      keyCode = backKey;
    }
    try {
      keysDown[keyCode - KEY_POUND] = false;
    } catch (Exception e) {
    }
    if (keyProcessed) {
      currentKey = 0;
      return;
    }
    keyReleasePending = true;
  }

  private void virtualKeyReleased(int keyCode) {
    if (Overlay.isKeyBlocked()) {
      return;
    }
    if (keyCode == -1) {
      keyCode = KEY_NUM2;
    }
    if (keyCode == -2) {
      keyCode = KEY_NUM8;
    }
    if (keyCode == -3) {
      keyCode = KEY_NUM4;
    }
    if (keyCode == -4) {
      keyCode = KEY_NUM6;
    }
    if (keyCode == -6 || keyCode == -5) {
      keyCode = KEY_NUM5;
    }
    if (keyCode == -7) {
      keyCode = backKey;
    }
    try {
      keysDown[keyCode - KEY_POUND] = false;
    } catch (Exception e) {
    }
    if (keyProcessed) {
      currentKey = 0;
      return;
    }
    keyReleasePending = true;
  }

  private final void processKey() {
    keyProcessed = true;
    if (splashActive) {
      if (currentKey == KEY_NUM5 && pressBlink >= 0 && splashFadeOffset == 0) {
        splashImage = null;
        splashBanner = null;
        splashActive = false;
        resetKeys();
        unlockKeys();
        initGame();
        if (soundDisabled) {
          menu.openScreen(200);
        } else {
          menu.openScreen(100);
        }
      }
    } else if (inMenu) {
      handleMenuKey(currentKey);
    } else {
      handleGameKey(currentKey, false);
    }
    previousKey = currentKey;
    if (releaseVirtualKey) {
      virtualKeyReleased(rawKey);
      releaseVirtualKey = false;
    }
  }

  private final void handleKeys() {
    processKey();
    if (keyReleasePending) {
      currentKey = 0;
      keyReleasePending = false;
    }
  }

  private void explode(Sprite sprite) {
    int left = (sprite.x >> 8) - 1;
    int top = (sprite.y >> 8) - 1;
    boolean spawnBlast = (sprite.flags & 0x10) > 0;
    int centerX = sprite.x >> 8;
    int centerY = sprite.y >> 8;
    removeSpriteRef(sprite);
    for (int dy = 0; dy < 3; dy++) {
      for (int dx = 0; dx < 3; dx++) {
        int x = left + dx;
        int y = top + dy;
        int index = map[y][x] >> 8;
        int tile = map[y][x] & 0xff;
        if (tile != 2) {
          if (tile < 10) {
            if (spawnBlast) {
              map[y][x] = 0;
              spawnExplosion(x, y, centerX, centerY);
            }
          } else if (tile > 10) {
            if (tile == 12) {
              loseLife(true);
              map[y][x] = 0;
            } else {
              removeSprite(index);
              map[y][x] = 0;
            }
            if (spawnBlast) {
              spawnExplosion(x, y, centerX, centerY);
            }
          }
        }
      }
    }
  }

  private void removeSprite(int index) {
    Sprite sprite = sprites[index];
    map[sprite.prevY >> 8][sprite.prevX >> 8] = 0;
    map[sprite.y >> 8][sprite.x >> 8] = 0;
    map[sprite.targetY >> 8][sprite.targetX >> 8] = 0;
    sprite.flags |= 8;
    sprites[index] = null;
    spriteCount--;
  }

  private void removeSpriteRef(Sprite sprite) {
    for (int i = 0; i < spriteCount; i++) {
      if (sprites[i] == sprite) {
        removeSprite(i);
        return;
      }
    }
  }

  private void loseLife(boolean withSound) {
    if (levelEndState == 0 && player.state != 3 && (player.flags & 8) <= 0 && invulnerableTimer < 0) {
      lives--;
      if (withSound && lives > 0) {
        playSound(6);
      }
      livesBlink = 24;
      if (lives > 0) {
        vibrate();
        invulnerableTimer = 4000;
        return;
      }
      playSound(7);
      player.state = 3;
      player.baseFrame = 76;
      player.frameCount = 4;
      player.frame = 0;
      vibrate();
    }
  }

  // Map cells hold the sprite index in the upper bits and the tile or sprite type in the low byte.
  private int loadMap(String name, int size, byte[] saved) {
    byte[] data = saved;
    if (saved == null) {
      data = ResourceStore.instance.loadResource(name);
    }
    int width = MAP_SIZES[size << 1];
    int height = MAP_SIZES[(size << 1) + 1];
    mapCols = width + 1;
    mapRows = height + 1;
    int cellCount = width * height;
    int extra = 0;
    map = new int[mapRows][mapCols];
    for (int y = 0; y < mapRows; y++) {
      for (int x = 0; x < mapCols; x++) {
        map[y][x] = 0;
      }
    }
    int index = 0;
    hasAmoeba = false;
    gemTotal = 0;
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        switch (data[index++]) {
          case 1:
            map[y][x] = 1;
            break;
          case 2:
            player.x = (short) (x << 8);
            player.y = (short) (y << 8);
            player.targetX = player.x;
            player.targetY = player.y;
            player.prevX = player.x;
            player.prevY = player.y;
            break;
          case 3:
            allocSprite().init(x << 8, y << 8, 13, 2);
            gemTotal++;
            break;
          case 4:
            exit.x = (short) (x << 8);
            exit.y = (short) (y << 8);
            exit.targetX = exit.x;
            exit.targetY = exit.y;
            exit.prevX = exit.x;
            exit.prevY = exit.y;
            break;
          case 5:
            map[y][x] = 2;
            break;
          case 6:
            allocSprite().init(x << 8, y << 8, 11, 2);
            break;
          case 8:
            map[y][x] = 2;
            break;
          case 9: {
            Sprite enemy = allocSprite();
            enemy.init(x << 8, y << 8, 16, 16);
            enemy.baseFrame = 59;
            enemy.direction = 1;
            enemy.turnMode = 1;
            if (saved != null) {
              enemy.turnMode = saved[cellCount + extra];
              extra++;
              enemy.direction = saved[cellCount + extra];
              extra++;
            }
            break;
          }
          case 10: {
            Sprite enemy = allocSprite();
            enemy.init(x << 8, y << 8, 14, 16);
            enemy.baseFrame = 59;
            enemy.direction = 1;
            enemy.turnMode = 0;
            if (saved != null) {
              enemy.turnMode = saved[cellCount + extra];
              extra++;
              enemy.direction = saved[cellCount + extra];
              extra++;
            }
            break;
          }
          case 16:
            map[y][x] = 5;
            hasAmoeba = true;
            break;
          default:
            map[y][x] = 0;
            break;
        }
      }
    }
    return index + extra;
  }

  private void loadGraphics(boolean withHints) {
    if (withHints && hintImages == null) {
      hintImages = new Image[2];
      for (int i = 0; i < 2; i++) {
        hintImages[i] = cloneImage(loadImage("/gfx_i" + i + ".png"));
      }
      hintCodes = ResourceStore.instance.loadResource("gfx_i_c");
    }
    if (menuButtonImages == null) {
      menuButtonImages = new Image[2];
      menuButtonImages[0] = loadImage("/con1.png");
      menuButtonImages[1] = loadImage("/con2.png");
      if (menuButtonImages[0] == null || menuButtonImages[1] == null) {
        menuButtonImages = null;
      }
    }
    if (mapButtonImages == null) {
      mapButtonImages = new Image[2];
      mapButtonImages[0] = loadImage("/con3.png");
      mapButtonImages[1] = loadImage("/con4.png");
      if (mapButtonImages[0] == null || mapButtonImages[1] == null) {
        mapButtonImages = null;
      }
    }
    if (arrowImages == null) {
      arrowImages = new Image[1];
      arrowImages[0] = loadImage("/gfx_ga.png");
      if (arrowImages[0] == null) {
        arrowImages = null;
      }
    }
    if (arrowCodes == null) {
      arrowCodes = ResourceStore.instance.loadResource("gfx_ga_c");
    }
    if (tileImages == null) {
      tileImages = new Image[14];
      for (int i = 0; i < 14; i++) {
        if (OPAQUE_TILE_IMAGES[i] == 1) {
          tileImages[i] = cloneImage(loadImage("/gfx" + i + ".png"));
        }
      }
      for (int i = 0; i < 14; i++) {
        if (OPAQUE_TILE_IMAGES[i] == 0) {
          tileImages[i] = loadImage("/gfx" + i + ".png");
        }
      }
      tileCodes = ResourceStore.instance.loadResource("gfx_c");
    }
    if (animImages == null) {
      animImages = new Image[1];
      for (int i = 0; i < 1; i++) {
        animImages[0] = loadImage("/gfx_a" + 0 + ".png");
      }
      animCodes = ResourceStore.instance.loadResource("gfx_a_c");
    }
  }

  static final Image loadImage(String name) {
    Image image = null;
    try {
      image = ImageLoader.loadImageWithFallback(name);
    } catch (OutOfMemoryError e) {
      return null;
    } catch (Exception e) {
    }
    return image;
  }

  private void loadSavedGame() {
    byte[] data = ResourceStore.readRecord(saveName);
    int offset = loadMap(null, 0, data);
    lives = data[offset++];
    gemsCollected = ResourceStore.readInt(data, offset);
    offset += 4;
    gemsNeeded = data[offset++] & 0xff;
    levelTime = ResourceStore.readInt(data, offset);
  }

  private void loadRecords() {
    try {
      byte[] data = ResourceStore.readRecord(recordsName);
      int offset = 1;
      recordCount = data[0];
      for (int i = 0; i < recordCount; i++) {
        byte length = data[offset++];
        records[i + 1][0] = "";
        for (int c = 0; c < length; c++) {
          char character = (char) (((data[offset++] & 0xff) << 8) + (data[offset++] & 0xff));
          records[i + 1][0] += character;
        }
        recordMinutes[i] = data[offset++] & 0xff;
        recordSeconds[i] = data[offset++] & 0xff;
        recordScores[i] = data[offset++] & 0xff;
        records[i + 1][1] = formatMinSec(recordMinutes[i], recordSeconds[i]);
        records[i + 1][2] = "" + recordScores[i];
      }
    } catch (Exception e) {
    }
  }

  private void endLoading() {
    gameActive = true;
    inMenu = false;
    loading = false;
  }

  private static void advanceLoading(int amount, long delay) {
    if (!loading) {
      return;
    }
    loadProgress += amount;
    if (loadProgress > 100) {
      loadProgress = 100;
    }
    instance.renderFrame();
    try {
      Thread.sleep(delay + 1L);
    } catch (Exception e) {
    }
  }

  private void handleSoftButtons() {
    if (menu == null) {
      return;
    }
    int height = screenHeight >> 4;
    int leftWidth = screenWidth >> 2;
    int rightWidth = screenWidth >> 2;
    if (menu.spriteDataA != null) {
      height = MenuScreen.readSpriteField(menu.spriteDataA, 3, 3) * 3 >> 1;
      leftWidth = MenuScreen.readSpriteField(menu.spriteDataA, 3, 2) * 3 >> 1;
      rightWidth = MenuScreen.readSpriteField(menu.spriteDataA, 5, 2) * 3 >> 1;
    }
    if ((inMenu || menuButtonImages == null)
        && isTapped(screenWidth - rightWidth, screenHeight - height, rightWidth, height)) {
      currentKey = KEY_POUND;
      virtualKeyPressed(KEY_POUND);
      rawKey = -7;
      releaseVirtualKey = true;
      resetPointer();
      requestVibration();
    }
    if (isTapped(0, screenHeight - height, leftWidth, height)) {
      currentKey = KEY_NUM5;
      virtualKeyPressed(KEY_NUM5);
      rawKey = -6;
      releaseVirtualKey = true;
      resetPointer();
      requestVibration();
    }
  }

  static final Image cloneImage(Image image) {
    if (null == image) return image;
    Image copy = null;
    try {
      copy = Image.createImage(image.getWidth(), image.getHeight());
      Graphics graphics = copy.getGraphics();
      graphics.setClip(0, 0, image.getWidth(), image.getHeight());
      graphics.setColor(0);
      graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
      graphics.drawImage(image, 0, 0, 20);
    } catch (OutOfMemoryError error) {
      copy = image;
    } catch (Exception exception) {
      copy = image;
    }
    return copy;
  }

  private void handleMenuKey(int key) {
    if (menuKeyLock) {
      return;
    }
    if (menu.screenId == 1200) {
      if (rawKey == KEY_POUND) {
        key = -7;
      }
      if (cheatLength >= 0) {
        if (cheatLength >= 5) {
          cheatLength = -1;
        } else {
          cheatInput[cheatLength++] = key;
          if (!matchesCheat(CHEAT_CODE, cheatLength) && !matchesCheat(FPS_CODE, cheatLength)) {
            cheatLength = -1;
          } else if (cheatLength >= 5) {
            if (matchesCheat(CHEAT_CODE, cheatLength)) {
              cheatsEnabled = !cheatsEnabled;
              cheatLength = -1;
            } else if (matchesCheat(FPS_CODE, cheatLength)) {
              showPaintTime = !showPaintTime;
              cheatLength = -1;
            }
          }
        }
      }
    }
    switch (key) {
      case KEY_POUND:
        menu.processPendingAction();
        break;
      case KEY_NUM1:
        menu.onLeft();
        menuKeyLock = false;
        keyRepeatTimer = 0;
        menu.onScrollUp();
        return;
      case KEY_NUM2:
        menu.onScrollUp();
        return;
      case KEY_NUM3:
        menu.onRight();
        menuKeyLock = false;
        keyRepeatTimer = 0;
        menu.onScrollUp();
        return;
      case KEY_NUM4:
        menu.onLeft();
        return;
      case KEY_NUM5:
        menu.activateItem();
        return;
      case KEY_NUM6:
        menu.onRight();
        return;
      case KEY_NUM7:
        menu.onLeft();
        menuKeyLock = false;
        keyRepeatTimer = 0;
        menu.onScrollDown();
        return;
      case KEY_NUM8:
        menu.onScrollDown();
        return;
      case KEY_NUM9:
        menu.onRight();
        menuKeyLock = false;
        keyRepeatTimer = 0;
        menu.onScrollDown();
        return;
      default:
        break;
    }
  }

  private boolean isFreeForEnemy(Sprite enemy, int x, int y) {
    int cell = map[y][x];
    int tile = cell & 0xff;
    if (tile == 5) {
      solidifyAmoeba(true);
      explode(enemy);
      return false;
    }
    if (tile > 0 && tile < 10) {
      return false;
    }
    if (tile > 10) {
      if (tile == 11) {
        Sprite boulder = sprites[cell >> 8];
        if (!boulder.isMoving()) {
          return false;
        }
        if (boulder.lastY < boulder.y && boulder.y < enemy.y) {
          removeSpriteRef(boulder);
          explode(enemy);
        }
      } else if (tile != 12) {
        return false;
      }
    }
    return true;
  }

  private boolean moveSprite(Sprite sprite, int dx, int dy, int speed) {
    if (sprite == null) {
      return false;
    }
    if (sprite.isMoving()) {
      return false;
    }
    if (sprite.type != 14 && sprite.type != 16) {
      if (sprite.type == 12) {
        int x = (sprite.x >> 8) + dx;
        int y = (sprite.y >> 8) + dy;
        if (x < 0 || y < 0 || x >= mapCols - 1 || y >= mapRows - 1) {
          return false;
        }
        int cell = map[y][x];
        int index = cell >> 8;
        int tile = cell & 0xff;
        Sprite other = sprites[index];
        if (tile < 10 && tile != 0 && tile != 1) {
          return false;
        }
        if (tile == 1) {
          sprite.state = 1;
          dugX = x;
          dugY = y;
          dugTile = tile;
        } else if (tile == 11) {
          if (Math.abs(other.y - other.targetY) < 128 && other.y < other.targetY) {
            if (sprite.y > other.y) {
              loseLife(false);
            }
            return false;
          }
          if (dy != 0) {
            return false;
          }
          if (pushDelay != 0 || this.pushDirection != dx) {
            if (pushDelay < 0 || this.pushDirection != dx) {
              pushDelay = 500;
              this.pushDirection = dx;
            }
            return false;
          }
          if (!pushBoulder(sprite, 64, other)) {
            return false;
          }
        } else if (tile == 13) {
          if (Math.abs(other.y - other.targetY) < 128 && other.y < other.targetY) {
            loseLife(false);
            return false;
          }
          if (other.state != 6) {
            other.state = 6;
            other.frame = 0;
            other.frameCount = 4;
            gemFlash = 16;
            playSound(2);
          }
        } else if (tile == 15 && gemsCollected >= gemsNeeded) {
          completeLevel();
        }
      } else if (sprite.type != 14 && sprite.type != 16) {
        if ((sprite.flags & 2) > 0) {
          int x = (sprite.x >> 8) + dx;
          int y = (sprite.y >> 8) + dy;
          int cell = map[y][x];
          int index = cell >> 8;
          int tile = cell & 0xff;
          if (tile < 10 && tile > 0) {
            return false;
          }
          if (tile == 12) {
            if (dy != 0) {
              loseLife(false);
              return false;
            }
            if (dx != 0) {
              return false;
            }
          }
          if (tile == 14 || tile == 16) {
            if (dy != 0) {
              explode(sprites[index]);
              return false;
            }
            if (dx != 0) {
              return false;
            }
          }
          if (tile != 0) {
            return false;
          }
          if (dy == 0) {
            sprite.frame = 1;
            sprite.state = 2;
          }
        }
      } else {
        int x = (sprite.x >> 8) + dx;
        int y = (sprite.y >> 8) + dy;
        if (x < 0 || y < 0 || x >= mapCols - 1 || y >= mapRows - 1) {
          return false;
        }
        int cell = map[y][x];
        int index = cell >> 8;
        int tile = cell & 0xff;
        Sprite other = sprites[index];
        if (tile != 0) {
          if (tile < 10) {
            return false;
          }
          if (!other.isMoving()) {
            return false;
          }
        }
      }
    } else {
      int x = (sprite.x >> 8) + dx;
      int y = (sprite.y >> 8) + dy;
      if (x < 0 || y < 0 || x >= mapCols - 1 || y >= mapRows - 1) {
        return false;
      }
      int cell = map[y][x];
      int index = cell >> 8;
      int tile = cell & 0xff;
      Sprite other = sprites[index];
      if (tile < 10 && tile != 0 && tile != 1) {
        return false;
      }
      if (tile == 11 && other.y != other.targetY) {
        if (sprite.y > other.y) {
          removeSpriteRef(other);
          explode(sprite);
        }
        return false;
      }
    }
    int stepX = dx << 8;
    int stepY = dy << 8;
    if (sprite.type == 12) {
      sprite.frame = 0;
      sprite.frameCount = 5;
      sprite.baseFrame = -1;
      if (dx < 0) {
        sprite.baseFrame = 10;
      }
      if (dx > 0) {
        sprite.baseFrame = 15;
      }
      if (dy < 0) {
        sprite.baseFrame = 5;
      }
      if (dy > 0) {
        sprite.baseFrame = 0;
      }
    } else if (sprite.type == 14 || sprite.type == 16) {
      sprite.frame = 0;
      sprite.frameCount = 4;
      sprite.baseFrame = -1;
      if (dx < 0) {
        sprite.baseFrame = 67;
      }
      if (dx > 0) {
        sprite.baseFrame = 71;
      }
      if (dy < 0) {
        sprite.baseFrame = 63;
      }
      if (dy > 0) {
        sprite.baseFrame = 59;
      }
    }
    sprite.move(stepX, stepY, speed);
    if (sprite.targetX < 0) {
      sprite.targetX = 0;
    }
    if (sprite.targetY < 0) {
      sprite.targetY = 0;
    }
    if (sprite.targetX > mapCols - 2 << 8) {
      sprite.targetX = (short) (mapCols - 2 << 8);
    }
    if (sprite.targetY > mapRows - 2 << 8) {
      sprite.targetY = (short) (mapRows - 2 << 8);
    }
    return true;
  }

  public static final void playMusic() {
    if (soundDisabled) {
      return;
    }
    if (SoundPlayer.manager == null) {
      SoundPlayer.init(NET_Lizard.canvas);
    }
    SoundPlayer.playMusic(Math.abs(NET_Lizard.canvas.random.nextInt() % 3));
  }

  private void completeLevel() {
    if (levelEndState != 0) {
      return;
    }
    levelEndTimer = 3000;
    levelEndState = 2;
    scrollDirection = -1;
    if (cameraY - 1024 < 0) {
      scrollDirection = 1;
    }
    int bestTime = bestResults[level][0];
    int bestGems = bestResults[level][1];
    if (bestGems < gemsCollected || bestTime > levelTime) {
      bestResults[level][0] = levelTime;
      bestResults[level][1] = gemsCollected;
    }
    playSound(5);
  }

  private void markSprite(Sprite sprite, int index) {
    if ((sprite.flags & 8) > 0) {
      return;
    }
    if ((sprite.flags & 0x20) == 0) {
      map[sprite.y >> 8][sprite.x >> 8] = index << 8 | sprite.type;
      map[sprite.targetY >> 8][sprite.targetX >> 8] = index << 8 | sprite.type;
    }
  }

  private static void endPointerFrame() {
    if (pointerReleased) {
      pointerActive = false;
    }
    pointerPressed = false;
    pointerReleased = false;
    paintedSincePress = true;
    if (releasePending) {
      pointerDown = false;
    }
  }

  private void leaveToMenu(int screen) {
    inLevel = false;
    menu.openScreen(screen);
    if (soundOn != 0) {
      playMusic();
    }
    keyHandled = true;
    menuKeyLock = true;
    gameActive = false;
    inMenu = true;
  }

  public final void paint(Graphics graphics) {
    if (notStarted) {
      return;
    }
    try {
      if (bufferMode < 0) {
        bufferMode = 0;
        if (isFlyPhone()) {
          bufferMode = 1;
        }
      }
      if (bufferMode > 0) {
        if (backBuffer == null) {
          backBuffer = Image.createImage(screenWidth, screenHeight);
        }
        if (bufferGraphics == null) {
          bufferGraphics = backBuffer.getGraphics();
        }
        paintFrame(bufferGraphics);
        graphics.drawImage(backBuffer, 0, 0, 20);
        return;
      }
      paintFrame(graphics);
    } catch (Exception e) {
    }
  }

  private void paintFrame(Graphics graphics) {
    paintContent(graphics);
    endPointerFrame();
  }

  private void paintContent(Graphics graphics) {
    if (Overlay.paint(graphics)) {
      return;
    }
    if (splashActive) {
      paintSplash(graphics);
      return;
    }
    if (loading) {
      try {
        paintLoading(graphics);
      } catch (Exception e) {
      }
      return;
    }
    try {
      if (inMenu) {
        handleSoftButtons();
      }
    } catch (Exception e) {
    }
    try {
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.setColor(0);
      menu.charsDrawn = 0;
      if (inMenu) {
        menu.paint(graphics);
      } else {
        paintGame(graphics);
      }
      if (animateMenuText == inMenu && menu.wrappedLines != null && (menu.textFlags & 8) > 0) {
        prevTextProgress = menu.charTarget;
        menu.charTarget += 2;
        if (menu.charTarget - menu.charsDrawn > 1) {
          menu.charTarget = menu.charsDrawn + 1;
        }
      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      if (showPaintTime && font != null) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, font.stringWidth("0000"), font.getHeight() + 2);
        font.drawString(graphics, "" + paintTime, 0, 1, 20);
      }
    } catch (Exception e) {
    }
    if (pauseRequested) {
      openPauseMenu();
      menu.openScreen(750);
      pauseRequested = false;
    }
  }

  private void openPauseMenu() {
    inMenu = true;
    gameActive = false;
    menu.openScreen(700);
  }

  private void killPlayer() {
    if (levelEndState != 0) {
      return;
    }
    levelEndTimer = 4000;
    levelEndState = 1;
    scrollDirection = -1;
    if (cameraY - 1024 < 0) {
      scrollDirection = 1;
    }
    int left = (player.x >> 8) - 1;
    int top = (player.y >> 8) - 1;
    int centerX = player.x >> 8;
    int centerY = player.y >> 8;
    player.flags |= 8;
    map[player.y >> 8][player.x >> 8] = 0;
    map[player.targetY >> 8][player.targetX >> 8] = 0;
    for (int dy = 0; dy < 3; dy++) {
      for (int dx = 0; dx < 3; dx++) {
        int x = left + dx;
        int y = top + dy;
        int index = map[y][x] >> 8;
        int tile = map[y][x] & 0xff;
        if (tile != 2) {
          if (tile < 10) {
            map[y][x] = 0;
          } else if (tile > 10) {
            removeSprite(index);
            map[y][x] = 0;
          }
          spawnExplosion(x, y, centerX, centerY);
        }
      }
    }
  }

  protected final void pointerDragged(int x, int y) {
    handlePointer(x, y, false, false, true);
  }

  protected final void pointerPressed(int x, int y) {
    handlePointer(x, y, true, false, false);
  }

  protected final void pointerReleased(int x, int y) {
    handlePointer(x, y, false, true, false);
  }

  private boolean pushBoulder(Sprite pusher, int speed, Sprite boulder) {
    if (boulder.isMoving()) {
      return false;
    }
    int x = boulder.x >> 8;
    int y = boulder.y >> 8;
    int dx = x - (pusher.x >> 8);
    int newX = x + dx;
    if (newX >= 0 && newX < mapCols - 1) {
      if (map[y][newX] != 0) {
        return false;
      }
      moveSprite(boulder, dx, 0, speed);
      return true;
    }
    return false;
  }

  public final void shutdown() {
    if (inLevel && !savingDisabled) {
      saveGame();
    }
    running = false;
  }

  public final void exitLevel(int nextScreen, boolean skipSave) {
    if (!savingDisabled && !skipSave) {
      saveGame();
    }
    if (nextScreen != 810 && nextScreen != 800 && soundOn != 0) {
      playMusic();
    }
    inLevel = false;
    releaseLevelResources();
    menu.openScreen(nextScreen);
    gameActive = false;
    inMenu = true;
  }

  private void placeSprites() {
    for (int i = 0; i < sprites.length; i++) {
      Sprite sprite = sprites[i];
      if (sprite != null && (sprite.flags & 8) <= 0) {
        map[sprite.y >> 8][sprite.x >> 8] = i << 8 | sprite.type;
      }
    }
  }

  public final void resumeGame() {
    inMenu = false;
    gameActive = true;
  }

  public final void run() {
    notStarted = false;
    supportsAlpha = detectAlpha();
    MenuScreen.initFonts(screenWidth);
    hasPointer = detectPointer();
    visible = true;
    splashActive = true;
    splashStage = 1;
    loadMenu();
    Overlay.init(this, MenuScreen.fontRegular);
    overlayActive = Overlay.checkActive(overlayActive);
    if (Overlay.shouldExit()) {
      NET_Lizard.quit();
      return;
    }
    try {
      if (SoundPlayer.manager == null) {
        SoundPlayer.init(NET_Lizard.canvas);
      }
      if (SoundPlayer.sounds == null) {
        SoundPlayer.loadSounds();
      }
    } catch (Exception e) {
    }
    overlayInfo = Overlay.getInfo();
    gameActive = false;
    while (running) {
      if (overlayActive && Overlay.update(!inLevel)) {
        resetPointer();
        releaseLevelResources();
        leaveToMenu(200);
      }
      if (Overlay.isShowing()) {
        repaint();
        serviceRepaints();
        try {
          Thread.sleep(7L);
        } catch (Exception e) {
        }
        continue;
      }
      if (splashActive) {
        updateSplash();
      }
      try {
        Thread.sleep(7L);
      } catch (Exception e) {
      }
      frameStart = System.currentTimeMillis();
      if (visible) {
        if (currentKey != 0 && (softKeyPressed || gameKeyPressed)) {
          handleKeys();
          softKeyPressed = false;
        }
        if (currentKey == 0 || previousKey != 0 && previousKey != currentKey) {
          unlockKeys();
          keyRepeatTimer = 0;
        }
        if (Overlay.process()) {
          continue;
        }
        if (!running) {
          break;
        }
        if (!splashActive) {
          if (gameActive) {
            updateGame();
          }
          if (inMenu) {
            menu.update();
          }
          if (vibrationRequested) {
            vibrateShort = true;
            instance.performVibration();
            vibrationRequested = false;
          }
          if (sharedTimer > 0) {
            sharedTimer -= frameTime;
          }
          if (keyRepeatTimer > 0) {
            keyRepeatTimer -= frameTime;
          }
        }
        if (!running) {
          break;
        }
        renderFrame();
        if (gameActive) {
          updatePlayerInput();
        }
      }
      frameTime = System.currentTimeMillis() - frameStart;
    }
    saveSettings();
    stopSound();
    closeSound();
    ResourceStore.release();
    ImageLoader.release();
    NET_Lizard.quit();
  }

  private void saveGame() {
    if (levelEndState == 0 && player.state != 3 && (player.flags & 8) <= 0) {
      int width = map[0].length - 1;
      int height = map.length - 1;
      byte[] data = new byte[width * height + 2048];
      int index = 0;
      int extra = 0;
      int cellCount = width * height;
      for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
          int cell = map[y][x];
          int tile = cell & 0xff;
          Sprite sprite = sprites[cell >> 8];
          int code;
          switch (tile) {
            case 1:
              code = 1;
              break;
            case 2:
              code = 5;
              break;
            case 5:
              code = 16;
              break;
            case 11:
              code = 6;
              break;
            case 12:
              code = 2;
              break;
            case 13:
              code = 3;
              break;
            case 14:
              code = 10;
              break;
            case 15:
              code = 4;
              break;
            case 16:
              code = 9;
              break;
            default:
              code = 0;
              break;
          }
          if (tile > 10) {
            int spriteX = sprite.targetX >> 8;
            int spriteY = sprite.targetY >> 8;
            if (!sprite.isMoving()) {
              data[index++] = (byte) code;
            } else if (spriteX == x && spriteY == y) {
              data[index++] = (byte) code;
            } else {
              data[index++] = 0;
            }
            if (spriteX == x && spriteY == y && (tile == 14 || tile == 16)) {
              data[cellCount + extra] = sprite.turnMode;
              extra++;
              data[cellCount + extra] = sprite.direction;
              extra++;
            }
          } else {
            data[index++] = (byte) code;
          }
        }
      }
      int offset = cellCount + extra;
      data[offset++] = (byte) lives;
      ResourceStore.writeInt(gemsCollected, data, offset);
      offset += 4;
      data[offset++] = (byte) gemsNeeded;
      ResourceStore.writeInt(levelTime, data, offset);
      ResourceStore.saveRecord(saveName, data);
    }
  }

  static void saveRecords() {
    try {
      byte[] data = new byte[recordCount * 36 + 1];
      int offset = 1;
      data[0] = (byte) recordCount;
      for (int i = 0; i < recordCount; i++) {
        data[offset++] = (byte) records[i + 1][0].length();
        for (int c = 0; c < records[i + 1][0].length(); c++) {
          char character = records[i + 1][0].charAt(c);
          data[offset++] = (byte) (character >> 8 & 0xff);
          data[offset++] = (byte) (character & 0xff);
        }
        data[offset++] = (byte) recordMinutes[i];
        data[offset++] = (byte) recordSeconds[i];
        data[offset++] = (byte) recordScores[i];
      }
      ResourceStore.saveRecord(recordsName, data);
    } catch (Exception e) {
    }
  }

  private static boolean containsText(String text, String part, boolean ignoreCase) {
    if (text != null && part != null) {
      if (text.length() < part.length()) {
        return false;
      }
      int matched = 0;
      for (int i = 0; i < text.length() && matched < part.length(); i++) {
        if (charsMatch(text.charAt(i), part.charAt(matched), ignoreCase)) {
          matched++;
          if (matched >= part.length()) {
            return true;
          }
        } else {
          matched = 0;
        }
      }
      return false;
    }
    return false;
  }

  private void prepareHint(String text, int icon, int side) {
    if (hints == null) {
      hintIndex = 0;
      int set;
      if (level == 0) {
        set = ResourceStore.randomInt(3);
      } else {
        set = 3;
        int groups = countHintGroups(ResourceStore.parseTable("d3"));
        if (level > groups) {
          set = 4;
        }
      }
      hints = ResourceStore.parseTable("d" + set);
      if (set == 3) {
        int group = 1;
        int start = 0;
        for (int i = 0; i < hints.length; i++) {
          if (Integer.parseInt(hints[i][0]) == 9) {
            group++;
            if (level == group) {
              start = i + 1;
            }
          }
        }
        hintIndex = start;
        if (level > group) {
          releaseHints();
          showingHint = false;
          return;
        }
      } else if (set == 4) {
        int groups;
        int pick;
        for (pick = ResourceStore.randomInt(groups = countHintGroups(hints)); pick == lastHintGroup && lastHintGroup > 0;
            pick = ResourceStore.randomInt(groups) + 1) {
        }
        lastHintGroup = pick;
        hintIndex = findHintGroup(hints, pick);
      }
    }
    if (text == null) {
      text = hints[hintIndex][1];
      side = icon = Integer.parseInt(hints[hintIndex][0]);
      if (icon == 0) {
        icon = 0;
      }
      if (icon == 1) {
        icon = 3;
      }
      if (icon == 2) {
        icon = -1;
      }
    }
    this.hintIcon = icon;
    this.hintSide = side;
    hintIconWidth = frameInfo(menu.spriteDataA, 10, 2);
    hintTextWidth = screenWidth - hintIconWidth;
    hintTextHeight = 0;
    menu.showTextStyled(text, hintTextWidth, hintTextHeight, 10, font, 1);
    hintLinesPerPage = menu.wrappedLines.length;
    hintTextHeight = menu.textHeight;
    if (screenHeight <= 220 && screenWidth <= 176 && hintLinesPerPage > 5) {
      hintLinesPerPage = 5;
    }
    hintTextHeight = hintLinesPerPage * menu.lineHeight;
    hintLine = 0;
  }

  public final void showNotify() {
    try {
      super.showNotify();
      visible = true;
    } catch (Exception e) {
    }
  }

  private static void playSoundEffect(int sound, boolean force) {
    if (!force && sound >= maxSoundIndex) {
      return;
    }
    if (!soundDisabled && soundOn != 0) {
      if (SoundPlayer.manager == null) {
        SoundPlayer.init(NET_Lizard.canvas);
      }
      if (force) {
        sound = maxSoundIndex;
      }
      SoundPlayer.playSound(sound);
    }
  }

  public static void playSound(int sound) {
    playSoundEffect(sound, false);
  }

  private static void closeSound() {
    SoundPlayer.close();
  }

  private static void stopSound() {
    SoundPlayer.stop();
  }

  public final void newGame() {
    savedLevel = 0;
    savingDisabled = false;
    startLevel(false, 0, true);
    savedPoints = 0;
    savedProgress = 0;
    savedLives = 3;
    lives = 3;
    inMenu = false;
    gameActive = true;
  }

  // Draws a half transparent pixel and checks that the result really got blended.
  private boolean detectAlpha() {
    if (alphaSupport < 0) {
      alphaSupport = 0;
      try {
        Image image = Image.createImage(1, 1);
        Graphics graphics = image.getGraphics();
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 1, 1);
        AlphaCanvas.fillAlphaRect(graphics, 0, 0, 1, 1, 0, 127);
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        int blue = rgb[0] & 0xff;
        if (blue > 96 && blue < 160) {
          alphaSupport = 1;
        }
        if (alphaSupport > 0 && Display.getDisplay(NET_Lizard.instance).numAlphaLevels() > 2) {
          alphaSupport = 1;
        } else {
          alphaSupport = 0;
        }
      } catch (Exception e) {
        alphaSupport = 0;
      }
    }
    if (alphaSupport > 0) {
      return true;
    }
    return false;
  }

  private boolean isFlyPhone() {
    if (flyPhone < 0) {
      flyPhone = 0;
      try {
        String platform = System.getProperty("microedition.platform");
        if (containsText(platform, "Fly", false)) {
          flyPhone = 1;
        }
      } catch (Exception e) {
      }
    }
    if (flyPhone > 0) {
      return true;
    }
    return false;
  }

  static final boolean isPointerInside(int x, int y, int width, int height) {
    if (pointerDown && pointerX >= x && pointerX < x + width && pointerY >= y && pointerY < y + height) {
      return true;
    }
    return false;
  }

  static final boolean isTapped(int x, int y, int width, int height) {
    if (pointerReleased && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height && pointerX >= x
        && pointerX < x + width && pointerY >= y && pointerY < y + height && Math.abs(pointerX - pressX) <= 10
        && Math.abs(pointerY - pressY) <= 10 && releaseTime - pressTime <= 410L) {
      return true;
    }
    return false;
  }

  static final boolean isPressedInside(int x, int y, int width, int height) {
    if (pointerDown && pointerPressed && pressX >= x && pressX < x + width && pressY >= y && pressY < y + height) {
      return true;
    }
    return false;
  }

  private boolean detectPointer() {
    try {
      return hasPointerEvents();
    } catch (Exception e) {
      return false;
    } catch (Throwable e) {
      return false;
    }
  }

  private static String formatMinSec(int mins, int secs) {
    String minutesPad = "";
    String secondsPad = "";
    if (mins < 10) {
      minutesPad = "0";
    }
    if (secs < 10) {
      secondsPad = "0";
    }
    return minutesPad + mins + ":" + secondsPad + secs;
  }

  private static String formatTime(int mins, int secs, int hrs) {
    String minutesPad = "";
    String secondsPad = "";
    if (mins < 10) {
      minutesPad = "0";
    }
    if (secs < 10) {
      secondsPad = "0";
    }
    String text;
    if (hrs > 0) {
      String hoursPad = "";
      if (hrs < 10) {
        hoursPad = "0";
      }
      text = hoursPad + hrs + ":" + minutesPad + mins + ":" + secondsPad + secs;
    } else {
      text = minutesPad + mins + ":" + secondsPad + secs;
    }
    return text;
  }

  final String formatLevelTime(int timeMs, boolean remember) {
    int totalSeconds = timeMs / 1000;
    int totalMinutes = totalSeconds / 60;
    int hrs = totalMinutes / 60;
    int secs = totalSeconds - totalMinutes * 60;
    int mins = totalMinutes - hrs * 60;
    if (remember) {
      prevMinutes = minutes;
      prevSeconds = seconds;
    }
    minutes = mins;
    seconds = secs;
    hours = hrs;
    return formatTime(mins, secs, hrs);
  }

  static void resetPointer() {
    pointerDown = false;
    paintedSincePress = false;
    releasePending = false;
    pointerPressed = false;
    pointerReleased = false;
    pointerActive = false;
    pressTime = 0L;
  }

  private static final void handlePointer(int x, int y, boolean pressed, boolean released, boolean dragged) {
    if (pressed || dragged) {
      if (!pointerActive) {
        pressed = true;
      }
      pointerActive = true;
      pointerX = x;
      pointerY = y + pointerYOffset;
      if (pointerY < 0) {
        pointerYOffset += -pointerY;
        pointerY = y + pointerYOffset;
      }
      try {
        int maxY = screenHeight - 1;
        if (maxY > 0 && pointerY > maxY) {
          pointerYOffset -= pointerY - maxY;
          pointerY = y + pointerYOffset;
        }
      } catch (Exception e) {
      }
      if (pressed) {
        pointerDown = true;
        paintedSincePress = false;
        releasePending = false;
        pointerPressed = true;
      }
      if (pressed) {
        pressX = pointerX;
        pressY = pointerY;
        pressTime = System.currentTimeMillis();
      }
    }
    if (released) {
      pointerReleased = true;
      releaseTime = System.currentTimeMillis();
      if (paintedSincePress) {
        pointerDown = false;
        return;
      }
      releasePending = true;
    }
  }

  private void followCamera(Sprite sprite, boolean snap) {
    int wantedX = sprite.x - (viewWidthFixed >> 1) + 128;
    int wantedY = sprite.y - (viewHeightFixed >> 1) + 128;
    int stepX = (wantedX - cameraTargetX) * 32 >> 8;
    int stepY = (wantedY - cameraTargetY) * 32 >> 8;
    if (stepX > 192) {
      stepX = 192;
    }
    if (stepY > 192) {
      stepY = 192;
    }
    if (stepX < 0 && stepX < -192) {
      stepX = -192;
    }
    if (stepY < 0 && stepY < -192) {
      stepY = -192;
    }
    if (snap) {
      cameraTargetX = wantedX;
      cameraTargetY = wantedY;
    } else {
      cameraTargetX += stepX;
      cameraTargetY += stepY;
    }
    if (snap) {
      cameraX = wantedX;
      cameraY = wantedY;
    } else {
      cameraX = wantedX + (stepX << 3);
      cameraY = wantedY + (stepY << 3);
    }
    clampCamera();
  }

  private void updatePlayerInput() {
    if (showingHint) {
      return;
    }
    if (levelEndState == 0 && player.state != 3 && (player.flags & 8) <= 0) {
      if (!showMinimap && !freeLook) {
        if (pushDelay > 0) {
          pushDelay -= frameTime;
          if (pushDelay < 0) {
            pushDelay = 0;
          }
        }
        if (pushDelay < 0) {
          pushDirection = 0;
        }
        // keysDown is indexed from key code 35, so 17/19/15/21 are the keys 4, 6, 2 and 8
        if (keysDown[17]) {
          pushDirection = -1;
          moveSprite(player, -1, 0, 64);
          targetX = player.targetX >> 8;
          targetY = player.targetY >> 8;
          pathRemaining = 0;
          return;
        }
        if (keysDown[19]) {
          pushDirection = 1;
          moveSprite(player, 1, 0, 64);
          targetX = player.targetX >> 8;
          targetY = player.targetY >> 8;
          pathRemaining = 0;
          return;
        }
        if (keysDown[15]) {
          moveSprite(player, 0, -1, 64);
          targetX = player.targetX >> 8;
          targetY = player.targetY >> 8;
          pathRemaining = 0;
        } else if (keysDown[21]) {
          moveSprite(player, 0, 1, 64);
          targetX = player.targetX >> 8;
          targetY = player.targetY >> 8;
          pathRemaining = 0;
        }
        if (followPath()) {
          return;
        }
        pushDelay = -1;
      }
    }
  }

  private void updateAnimations() {
    amoebaFrame++;
    if (amoebaFrame > 3) {
      amoebaFrame = 0;
    }
    exitFrame++;
    if (exitFrame > 3) {
      exitFrame = 0;
    }
    if (gemBlinkFrame < gemBlinkLength) {
      gemBlinkFrame++;
      if (gemBlinkFrame >= gemBlinkLength) {
        gemBlinkFrame = 0;
        gemBlinkLength = 0;
      }
    }
    if (wallFrame < wallAnimLength) {
      wallFrame++;
      if (wallFrame >= wallAnimLength) {
        wallFrame = 0;
        wallAnimLength = 0;
      }
    }
    if (gemBlinkDelay < 0) {
      gemBlinkDelay = 3000;
      gemBlinkLength = 4;
      gemBlinkFrame = 0;
    } else {
      gemBlinkDelay -= frameTime;
    }
    if (wallAnimDelay < 0) {
      wallAnimDelay = 3000;
      wallAnimLength = 4;
      wallFrame = 0;
      return;
    }
    wallAnimDelay -= frameTime;
  }

  private void updateGame() {
    if (!levelReady) {
      return;
    }
    if (invulnerableTimer >= 0) {
      invulnerableTicks++;
      invulnerableTimer -= frameTime;
    }
    if (idleTime > 5000) {
      idleAnimTimer += frameTime;
      if (idleAnimTimer > 500) {
        int frame = 0;
        if (player.baseFrame == 0) {
          frame = 1;
        } else if (player.baseFrame == 1) {
          frame = 4;
        } else if (player.baseFrame == 4) {
          frame = 1;
        }
        player.baseFrame = (byte) frame;
        idleAnimTimer = 0;
      }
    }
    if (levelEndTimer > 0) {
      levelEndTimer -= frameTime;
      if (levelEndTimer <= 0) {
        if (levelEndState == 2) {
          menu.openScreen(800);
          inMenu = true;
          gameActive = false;
          return;
        }
        if (levelEndState == 1 && lives < 1) {
          exitLevel(810, true);
          return;
        }
        return;
      }
    }
    if (hasAmoeba) {
      if (amoebaTimer >= amoebaInterval) {
        spreadAmoeba();
        solidifyAmoeba(false);
        amoebaTimer = 0;
      } else {
        amoebaTimer += frameTime;
      }
    }
    moveSprites();
    updateSprites();
    updateAnimations();
    if (levelEndTimer > 0) {
      cameraY += 16 * scrollDirection;
    } else if (freeLook) {
      clampCamera();
    } else {
      followCamera(player, false);
    }
    if (!player.isMoving()) {
      idleTime += frameTime;
    } else {
      idleTime = 0;
      idleAnimTimer = 0;
    }
    levelTime += frameTime;
  }

  private void spreadAmoeba() {
    for (int y = 0; y < mapRows; y++) {
      for (int x = 0; x < mapCols; x++) {
        if (map[y][x] == 5
            && (map[y + 1][x] <= 1 || map[y - 1][x] <= 1 || map[y][x + 1] <= 1 || map[y][x - 1] <= 1)
            && ResourceStore.randomInt(100) < 15) {
          int dx = 0;
          int dy = 0;
          if (ResourceStore.randomInt(100) < 50) {
            if (ResourceStore.randomInt(100) < 50) {
              dx = -1;
            } else {
              dx = 1;
            }
          } else if (ResourceStore.randomInt(100) < 50) {
            dy = -1;
          } else {
            dy = 1;
          }
          try {
            if (map[y + dy][x + dx] <= 1) {
              map[y + dy][x + dx] = 5;
            }
          } catch (Exception e) {
          }
        }
      }
    }
  }

  final void applySettingsToMenu() {
    menu.setItemValue(300, 302, vibrationOn);
    menu.setItemValue(300, 304, hintsMode);
    menu.setItemValue(300, 305, soundOn);
    menu.setItemValue(300, 306, volume);
    readSettingsFromMenu();
  }

  private void updateEnemy(Sprite enemy) {
    int distanceX = player.x - enemy.x;
    int distanceY = player.y - enemy.y;
    if (Math.abs(distanceX) < 192 && Math.abs(distanceY) < 192 && enemy.waitTimer < 0) {
      loseLife(true);
      explode(enemy);
    }
    int x = enemy.x >> 8;
    int y = enemy.y >> 8;
    if ((map[y][x] & 0xff) == 11) {
      int index = map[y][x] >> 8;
      if (sprites[index].y >> 8 == y) {
        removeSprite(index);
        explode(enemy);
        return;
      }
    }
    if (!enemy.isMoving() && map[y][x - 1] != 0 && map[y][x + 1] != 0 && map[y - 1][x] != 0 && map[y + 1][x] != 0) {
      enemy.waitTimer = 1000;
    }
    if (!enemy.isMoving() && enemy.waitTimer < 0) {
      if (!player.isMoving()) {
        int offsetX = enemy.x - player.x;
        int offsetY = enemy.y - player.y;
        if (offsetY == 0 && Math.abs(offsetX) <= 256) {
          loseLife(true);
          explode(enemy);
        }
        if (offsetX == 0 && Math.abs(offsetY) <= 256) {
          loseLife(true);
          explode(enemy);
        }
      }
      // direction: 0 up, 1 right, 2 down, 3 left; turnMode picks which side the enemy hugs
      if (enemy.direction == 0) {
        if (enemy.turnMode == 0 && isFreeForEnemy(enemy, x + 1, y)) {
          moveSprite(enemy, 1, 0, 64);
          enemy.direction = 1;
          return;
        }
        if (enemy.turnMode == 1 && isFreeForEnemy(enemy, x - 1, y)) {
          moveSprite(enemy, -1, 0, 64);
          enemy.direction = 3;
          return;
        }
        if (isFreeForEnemy(enemy, x, y - 1)) {
          moveSprite(enemy, 0, -1, 64);
          return;
        }
        enemy.direction = 2;
        return;
      }
      if (enemy.direction == 1) {
        if (enemy.turnMode == 0 && isFreeForEnemy(enemy, x, y + 1)) {
          moveSprite(enemy, 0, 1, 64);
          enemy.direction = 2;
          return;
        }
        if (enemy.turnMode == 1 && isFreeForEnemy(enemy, x, y - 1)) {
          moveSprite(enemy, 0, -1, 64);
          enemy.direction = 0;
          return;
        }
        if (isFreeForEnemy(enemy, x + 1, y)) {
          moveSprite(enemy, 1, 0, 64);
          return;
        }
        enemy.direction = 3;
        return;
      }
      if (enemy.direction == 2) {
        if (enemy.turnMode == 0 && isFreeForEnemy(enemy, x - 1, y)) {
          moveSprite(enemy, -1, 0, 64);
          enemy.direction = 3;
          return;
        }
        if (enemy.turnMode == 1 && isFreeForEnemy(enemy, x + 1, y)) {
          moveSprite(enemy, 1, 0, 64);
          enemy.direction = 1;
          return;
        }
        if (isFreeForEnemy(enemy, x, y + 1)) {
          moveSprite(enemy, 0, 1, 64);
          return;
        }
        enemy.direction = 0;
        return;
      }
      if (enemy.direction == 3) {
        if (enemy.turnMode == 0 && isFreeForEnemy(enemy, x, y - 1)) {
          moveSprite(enemy, 0, -1, 64);
          enemy.direction = 0;
          return;
        }
        if (enemy.turnMode == 1 && isFreeForEnemy(enemy, x, y + 1)) {
          moveSprite(enemy, 0, 1, 64);
          enemy.direction = 2;
          return;
        }
        if (isFreeForEnemy(enemy, x - 1, y)) {
          moveSprite(enemy, -1, 0, 64);
          return;
        }
        enemy.direction = 1;
      }
    }
  }

  private void checkFall(Sprite sprite, boolean landed) {
    int x = sprite.x >> 8;
    int below = (sprite.y >> 8) + 1;
    if (below >= mapRows) {
      return;
    }
    int index = map[below][x] >> 8;
    int tile = map[below][x] & 0xff;
    if (tile > 0 && tile < 10) {
      return;
    }
    if ((sprite.flags & 0x20) > 0) {
      return;
    }
    if (!landed && (tile == 12 || tile == 14 || tile == 16)) {
      if (sprite.lastY != sprite.y) {
        if (tile == 12) {
          loseLife(false);
          return;
        }
        if (tile == 14 || tile == 16) {
          removeSpriteRef(sprite);
          explode(sprites[index]);
        }
        return;
      }
      return;
    }
    Sprite other = sprites[index];
    if (tile == 11 && (other.flags & 2) > 0 && sprite.lastState == 4) {
      other.state = 5;
    }
    if (!landed) {
      if (tile != 0) {
        return;
      }
      moveSprite(sprite, 0, 1, 64);
      sprite.state = 4;
    }
  }

  private void updateSprites() {
    Sprite[] list = this.sprites;
    for (int i = 0; i < this.sprites.length; i++) {
      try {
        Sprite sprite = list[i];
        if (sprite != null && (sprite.flags & 8) <= 0) {
          if (sprite.state == 6) {
            if (sprite.frame >= sprite.frameCount) {
              gemsCollected++;
              removeSprite(i);
            }
          } else {
            if (evenTick) {
              if (sprite.lastState != 0) {
                sprite.lastState = 0;
              }
              if (sprite.state == 5) {
                sprite.lastState = sprite.state;
                sprite.state = 0;
              }
              if (sprite.lastState == 4) {
                sprite.lastState = 0;
              }
            }
            if (sprite.type == 12) {
              updatePlayerState(sprite);
            } else if (sprite.type != 14 && sprite.type != 16) {
              if (evenTick && (sprite.flags & 2) > 0 && (sprite.flags & 0x20) == 0) {
                checkFall(sprite, false);
                if (sprite.state == 4) {
                  if (!sprite.isMoving()) {
                    sprite.lastState = sprite.state;
                    sprite.state = -1;
                    playSound(1);
                  }
                  checkFall(sprite, true);
                }
                if (sprite.state == 2) {
                  if (sprite.x == sprite.targetX) {
                    sprite.state = -1;
                  } else {
                    sprite.frame++;
                    if (sprite.frame > 1) {
                      sprite.frame = 0;
                    }
                  }
                }
              }
              markSprite(sprite, i);
            } else {
              updateEnemy(sprite);
              markSprite(sprite, i);
              if (sprite.waitTimer >= 0) {
                sprite.waitTimer -= frameTime;
              }
            }
          }
        }
      } catch (Exception e) {
      }
    }
    if (!evenTick) {
      for (int i = 0; i < list.length; i++) {
        try {
          Sprite sprite = list[i];
          if (sprite != null && (sprite.flags & 8) <= 0) {
            if ((sprite.flags & 2) > 0 && (sprite.flags & 0x20) == 0) {
              if (sprite.state == 6) {
                continue;
              }
              rollOff(sprite);
              checkFall(sprite, false);
            }
            markSprite(sprite, i);
          }
        } catch (Exception e) {
        }
      }
    }
    evenTick = !evenTick;
  }

  private void moveSprites() {
    Sprite[] list = this.sprites;
    int playerIndex = -1;
    for (int i = 0; i < list.length; i++) {
      Sprite sprite = list[i];
      if (sprite != null) {
        if (sprite == player) {
          playerIndex = i;
        }
        if ((sprite.flags & 8) <= 0) {
          sprite.update();
          if ((sprite.flags & 0x20) == 0) {
            if (!sprite.isMoving() && (sprite.prevX != sprite.x || sprite.prevY != sprite.y)) {
              int oldX = sprite.prevX >> 8;
              int oldY = sprite.prevY >> 8;
              map[oldY][oldX] = 0;
              sprite.prevX = sprite.x;
              sprite.prevY = sprite.y;
            }
            int fromX = sprite.prevX >> 8;
            int fromY = sprite.prevY >> 8;
            map[fromY][fromX] = i << 8 | sprite.type;
            int toX = sprite.targetX >> 8;
            int toY = sprite.targetY >> 8;
            map[toY][toX] = i << 8 | sprite.type;
          }
          if (!sprite.isMoving() && (sprite.flags & 0x20) > 0) {
            sprite.flags &= ~0x20;
            sprite.prevX = sprite.x;
            sprite.prevY = sprite.y;
          }
        }
      }
    }
    if (playerIndex >= 0) {
      markSprite(player, playerIndex);
    }
  }

  private boolean followPath() {
    try {
      int x = player.x >> 8;
      int y = player.y >> 8;
      boolean replan = false;
      if (pathRemaining > 0 && pathLength > 0) {
        int last = pathLength - 1;
        int lastX = path[last << 1];
        int lastY = path[(last << 1) + 1];
        if (lastX != targetX || lastY != targetY) {
          replan = true;
        }
      } else if (!player.isMoving() && (x != targetX || y != targetY)) {
        replan = true;
      }
      if (replan) {
        preparePathGrid(cameraX >> 8, cameraY >> 8);
        if (findPath(player.x >> 8, player.y >> 8, targetX, targetY)) {
          pathRemaining = pathLength;
          updatePathFrames();
        } else {
          targetX = x;
          targetY = y;
        }
      }
      if (pathRemaining <= 0 || player.isMoving() || pathLength <= 0) {
        return false;
      }
      int step = pathLength - pathRemaining;
      if (x == path[step << 1] && y == path[(step << 1) + 1]) {
        pathRemaining--;
      }
      if (pathRemaining <= 0) {
        return false;
      }
      int next = pathLength - pathRemaining;
      int nextX = path[next << 1];
      int nextY = path[(next << 1) + 1];
      int dx = nextX - x;
      int dy = nextY - y;
      if (dx == 0) {
        if (dy != 0) {
          if (dy < 0) {
            if (!moveSprite(player, 0, -1, 64)) {
              pathRemaining = 0;
            }
            return false;
          }
          if (!moveSprite(player, 0, 1, 64)) {
            pathRemaining = 0;
            return false;
          }
        }
        return false;
      }
      if (dx < 0) {
        if (!moveSprite(player, -1, 0, 64)) {
          pathRemaining = 0;
        }
      } else if (!moveSprite(player, 1, 0, 64)) {
        pathRemaining = 0;
      }
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  private void updatePlayerState(Sprite sprite) {
    if (levelEndState == 1) {
      return;
    }
    if (sprite.state == 1) {
      int distance = Math.max(Math.abs(sprite.targetX - sprite.x), Math.abs(sprite.targetY - sprite.y));
      int limit = 128;
      if (sprite.y < sprite.targetY) {
        limit = 192;
      }
      if (distance < limit) {
        dugTile = -1;
      }
      if (!sprite.isMoving()) {
        sprite.state = 0;
      }
      return;
    }
    if (sprite.state == 3 && sprite.frame >= sprite.frameCount) {
      killPlayer();
      sprite.state = -1;
    }
  }

  // Lets a resting boulder or gem slide off a rounded object below it.
  private boolean rollOff(Sprite sprite) {
    try {
      if ((sprite.flags & 0x20) > 0) {
        return false;
      }
      if (sprite.isMoving()) {
        return false;
      }
      int x = sprite.x >> 8;
      int y = sprite.y >> 8;
      int below = y + 1;
      if (below >= mapRows - 1) {
        return false;
      }
      if ((map[below][x] & 0xff) <= 10 && (map[below][x] & 0xff) != 2) {
        return false;
      }
      int index = map[below][x] >> 8;
      if ((sprites[index].flags & 2) <= 0 && (map[below][x] & 0xff) != 2) {
        return false;
      }
      int left = x - 1;
      if (left >= 0 && map[below][left] == 0 && map[y][left] == 0) {
        int above;
        int aboveTile;
        if ((above = y - 1) >= 0 && (aboveTile = map[above][left] & 0xff) > 10 && aboveTile != 12) {
          return false;
        }
        moveSprite(sprite, -1, 0, 128);
        return true;
      }
      int right = x + 1;
      if (right >= mapCols || map[below][right] != 0 || map[y][right] != 0) {
        return false;
      }
      int above;
      int aboveTile;
      if ((above = y - 1) >= 0 && (aboveTile = map[above][right] & 0xff) > 10 && aboveTile != 12) {
        return false;
      }
      moveSprite(sprite, 1, 0, 128);
      return true;
    } catch (Exception e) {
      return false;
    }
  }

  public final void readSettingsFromMenu() {
    byte oldVibration = vibrationOn;
    byte oldSound = soundOn;
    byte oldVolume = volume;
    vibrationOn = (byte) menu.getItemValue(300, 302);
    hintsMode = (byte) menu.getItemValue(300, 304);
    soundOn = (byte) menu.getItemValue(300, 305);
    volume = (byte) menu.getItemValue(300, 306);
    if (soundOn != oldSound && soundOn == 0) {
      stopSound();
    }
    if (volume != oldVolume) {
      SoundPlayer.volume = volume * 25;
      SoundPlayer.applyVolume();
    }
    if (oldSound != soundOn && soundOn > 0 && !inLevel && soundOn != 0) {
      playMusic();
    }
    if (vibrationOn != oldVibration && vibrationOn == 1) {
      vibrate();
    }
  }

  private static void vibrate() {
    if (vibrationOn != 0) {
      try {
        SoundPlayer.vibrate();
      } catch (Exception e) {
      }
    }
  }

  private void performVibration() {
    if (isFlyPhone()) {
      return;
    }
    if (vibrateShort || vibrateNormal || vibrateMedium || vibrateLong) {
      int duration = 36;
      if (vibrateMedium) {
        duration = 77;
      }
      if (vibrateLong) {
        duration = 130;
      }
      if (vibrationOn != 0) {
        try {
          SoundPlayer.vibrateFor(duration);
        } catch (Exception e) {
        }
      }
      vibrateLong = false;
      vibrateMedium = false;
      vibrateNormal = false;
      vibrateShort = false;
    }
  }

  static final void requestVibration() {
    vibrationRequested = true;
  }
}
