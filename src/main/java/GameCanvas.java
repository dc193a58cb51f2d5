import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameCanvas extends Canvas implements Runnable {
   private static int prevState;
   public static int state;
   private static int nextState;
   private static boolean stateChangePending;
   private static boolean stateInitPending;
   private static int stateFrames;
   private static int stateTime;
   private static int loadingMode;
   private static int loadingStep;
   private static int loadingStepCount;
   public static int loadType;
   public static int pendingState;
   private static boolean loadingActive;
   private static boolean loadingDone;
   private static boolean loadingRedraw;
   private static int leftSoftKey;
   private static int rightSoftKey;
   private static boolean softKeyFlag;
   private static int[] savedMenuIndex;
   private static int[] menuItems;
   private static int menuIndex;
   private static int menuScroll;
   private static int menuItemCount;
   private static int menuVisibleCount;
   private static int transition;
   private static int splashFrame;
   private static boolean optionsFromMainMenu;
   private static int[] mainMenuItems;
   private static int[] levelSelectItems;
   private static int[] pauseMenuItems;
   private static int[] optionsMenuItems;
   private static boolean dialogVisible;
   private static boolean dialogAnswered;
   private static int dialogType;
   private static int dialogTextId;
   private static String dialogText;
   private static int dialogChoice;
   private static int dialogDefaultChoice;
   public static int[] saveData;
   private static byte[] saveBytes;
   private static boolean musicToggle;
   private static Player player;
   private static byte[][] soundData;
   private static int cinematicCount;
   private static short[] cinematicIds;
   private static byte[] cinematicTrackCounts;
   private static int trackCount;
   private static short[] trackOffsets;
   private static byte[] cinematicData;
   private static boolean[] trackActive;
   private static int[] trackFrame;
   private static byte[] trackType;
   private static byte[] trackFlags;
   private static int[] trackPrevKey;
   private static int[] trackKeyOffset;
   private static int[] trackEnd;
   private static int[] trackStepX;
   private static int[] trackStepY;
   private static GameObject[] trackActors;
   private static int currentTrackCount;
   private static int currentTrackStart;
   private static boolean cinematicSkippable;
   private static int skipCinematicId;
   private static GameObject cameraTarget;
   private static int dialogPage;
   private static boolean hudDirty;
   public static int hudRefresh;
   private static int hudFrames;
   private static String saveMessage;
   private static long saveMessageTime;
   private static String[] promoKeys;
   public static String[] promoUrls;
   private static boolean promoUrlsLoaded;
   public static int promoIndex;
   public static String operatorUrl;
   private static int[] loadingTips;
   private static int loadingTipIndex;
   private static int loadingDots;
   private static boolean pendingAbout;
   private static boolean playTitleMusic;
   private static int[][] mainMenus;
   private static int mainMenuIndex;
   private static int mainMenuScroll;
   private static boolean skipFirstCinematic;
   private static int selectedLevel;
   private static int[] optionItems;
   private static boolean musicEnabled;
   private static boolean soundEnabled;
   private static boolean titleMusicPending;
   private static int optionsIndex;
   private static int pauseOptionsIndex;
   private static boolean forceLoadingRedraw;
   private static boolean suppressMenuPaint;
   public static String supportUrl;
   private static int pauseMenuType;
   private static int[][] pauseMenus;
   private static int pauseIndex;
   private static int pauseScroll;
   private static boolean resetPlayTimer;
   private static int helpPage;
   private static boolean helpFromMainMenu;
   private static boolean showingHowToPlay;
   private static int aboutPage;
   private static int aboutPageCount;
   private static int finishedLevel;
   private static int levelEndParam;
   private static long playHours;
   private static long playMinutes;
   private static long playSeconds;
   public static int killCount;
   private static int retryCount;
   private static long levelStartTime;
   private static int levelScore;
   private static boolean returnToOperatorScreen;
   private static int reloadPhase;
   private static int reloadTarget;
   private static boolean pauseRequested;
   private static int cameraCenterX;
   private static int cameraCenterY;
   public static int battleZone;
   public static boolean replayMode;
   public static boolean scrollRight;
   private static int cinematicDepth;
   private static int[] screenBounds;
   private static Image[] images;
   public static TileRenderer[] sprites;
   private static TileRenderer tileset;
   private static byte[] mapNibbles;
   private static TileMap directionArrow;
   public static int lives;
   private static GameObject[] spawnSlots;
   private static int dialogActorId;
   private static int savedLives;
   private static String[] levelPacks;
   private static String[] charMmapPacks;
   private static int[] charMmapCounts;
   private static int[] levelTilesets;
   static short[][] enemyParams;
   static boolean showDirectionArrow;
   static int cameraRight;
   static int cameraLeft;
   private static boolean repaintNeeded;
   private static int tickAccumulator;
   public static int playState;
   private static int prevPlayState;
   private static boolean cameraMovedByCinematic;
   public static int level;
   public static GameObject camera;
   public static GameObject playerActor;
   public static int viewWidth;
   public static int viewHeight;
   private static int dialogEndPhase;
   static int levelMarker;
   static int minCoordinate;
   static int objectCounter;
   private static int qteKey;
   private static boolean qteActive;
   private static boolean qteSucceeded;
   private static int qteHoldTime;
   public static Graphics gfx = null;
   private static boolean paused;
   private static int runState;
   private static long frameTime;
   private static boolean fullRepaint;
   private static int screenWidth = 128;
   private static int screenHeight = 160;
   private static Display display;
   private static boolean painting;
   private static MIDlet midlet;
   private static int frameDelay = 66;
   private long lastFrameTime;
   static int frameDelta;
   private static long lastTickTime;
   private static int totalTime;
   private static int frameCount;
   private static byte[] keyState;
   private static byte[] keyBuffer;
   private static int keyBlockTime;
   private static Hashtable keyMap;
   private static Hashtable gameActionMap;
   private static int fixedOne = 256;
   private static Random random;
   private static int[] sqrtTable;
   private static String packName;
   private static InputStream packStream;
   private static int packPosition;
   private static short packEntryCount;
   private static int[] entryOffsets;
   private static short subFileCount;
   private static short[] subFileStarts;
   private static int currentSubFile;
   private static int entryHeader;
   private static boolean entryCompressed;
   private static byte[] skipBuffer;
   private static byte[] lzmaInput;
   private static int lzmaInputLength;
   private static long lzmaRange;
   private static long lzmaCode;
   private static byte[] lzmaOutput;
   private static int lzmaInputPos;
   private static short[] lzmaProbs;
   private static int streamBytesRead = 0;
   private static int stringCount;
   private static String textEncoding = "UTF-8";
   private static byte[] stringData;
   private static int[] stringOffsets;
   private static String[] strings;
   private static RecordStore recordStore;
   private static int fillColor;
   private static int[] fillBuffer;

   static {
      leftSoftKey = -1;
      rightSoftKey = -1;
      softKeyFlag = false;
      savedMenuIndex = new int[9];
      menuItems = new int[30];
      optionsFromMainMenu = true;
      mainMenuItems = new int[]{47, 25, 32, 27};
      levelSelectItems = new int[]{54, 55, 56, 57, 58, 59};
      pauseMenuItems = new int[]{11, 28, 24, 31};
      optionsMenuItems = new int[]{11, 28, 29, 39};
      dialogVisible = false;
      dialogAnswered = false;
      String[] soundNames = {"SPLASH", "LEVEL_END", "DEATH", "M_BUMPER_10S_A", "M_BUMPER_10S_D", "M_BUMPER_5S_A",
            "M_BUMPER_5S_E", "SFX_BOSS_DIE", "SFX_GET_BONUS", "SFX_GET_LIFE", "SFX_HIT_ENEMY_1", "SFX_HURT_MC",
            "SFX_SUPER_ATTACK", "SFX_MENU_SELECT", "SFX_AXE_IG"};
      musicToggle = false;
      soundData = new byte[15][];
      cinematicSkippable = false;
      dialogPage = -1;
      int[] tuningValues = {167, 20, 6, 9, 63, 32, 60};
      hudDirty = false;
      hudRefresh = 0;
      hudFrames = 0;
      saveMessage = null;
      saveMessageTime = 0L;
      int[] offsetsX = {0, -4096, 4096, 0, -4096, 4096, -10752, -8192, -8192, 10752, 8192, 8192};
      int[] offsetsY = {-13568, -10240, -10240, 13568, 10240, 10240, 0, -5120, 5120, 0, -5120, 5120};
      promoKeys = new String[]{"GAN3", "RF12", "ACRE"};
      promoUrls = new String[4];
      promoUrlsLoaded = false;
      promoIndex = 0;
      operatorUrl = null;
      loadingTips = new int[]{78, 80, 82, 84, 86};
      loadingTipIndex = 0;
      loadingDots = 0;
      pendingAbout = false;
      playTitleMusic = false;
      mainMenus = new int[][]{{93, 25, 32, 27}, {47, 25, 32, 27}, {93, 25, 32, 27, 35}, {47, 25, 32, 27, 35}};
      mainMenuIndex = 0;
      mainMenuScroll = 0;
      skipFirstCinematic = false;
      selectedLevel = 0;
      (new int[1])[0] = 54;
      optionItems = new int[]{95, 96, 28, 29, 39};
      musicEnabled = false;
      soundEnabled = false;
      titleMusicPending = false;
      optionsIndex = 0;
      pauseOptionsIndex = 0;
      forceLoadingRedraw = false;
      suppressMenuPaint = false;
      supportUrl = null;
      pauseMenuType = 0;
      pauseMenus = new int[][]{{97, 49, 27, 53, 31}, {49, 27, 53, 31}};
      pauseIndex = 0;
      pauseScroll = 0;
      resetPlayTimer = true;
      helpPage = 0;
      helpFromMainMenu = true;
      showingHowToPlay = true;
      aboutPage = 0;
      aboutPageCount = 1;
      finishedLevel = -1;
      levelEndParam = -1;
      playHours = 0L;
      playMinutes = 0L;
      playSeconds = 0L;
      killCount = 0;
      retryCount = 0;
      levelStartTime = 0L;
      levelScore = 0;
      returnToOperatorScreen = false;
      reloadPhase = 0;
      battleZone = -1;
      replayMode = false;
      int[] bonusTier1 = {10, 15, 20};
      int[] bonusTier2 = {20, 25, 30};
      int[] bonusTier3 = {30, 35, 40};
      int[] bonusTier4 = {40, 45, 50};
      int[] bonusTier5 = {50, 75, 100};
      int[][] bonusTable = {{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
      mapNibbles = null;
      levelPacks = new String[]{"/13", "/14", "/15", "/16", "/17"};
      charMmapPacks = new String[]{"/11", "/12"};
      charMmapCounts = new int[]{1, 2};
      levelTilesets = new int[]{0, 0, 1, 1, 1};
      repaintNeeded = false;
      cameraMovedByCinematic = false;
      level = 0;
      minCoordinate = -50000;
      int[][] rankTable = {{10, 20, 30, 40, 50}, {360, 330, 300, 270, 240}};
   }

   public static void setGameMode(int newState) {
      nextState = newState;
      stateChangePending = true;
   }

   // Runs one phase of the current state: 0 enter, 1 update, 2 paint, 3 leave.
   private void handleState(int phase) throws InterruptedException {
      switch (state) {
         case 1:
            if (phase == 0) {
               // The first run finds no record. resetSaveData then builds the defaults and saves
               // them.
               if ((saveBytes = readRecord("SM4")) != null) {
                  if (saveData == null) {
                     saveData = new int[24];
                  }
                  int length = saveBytes.length;
                  for (int i = 0; i < length; i += 4) {
                     // The record is read as big-endian 32-bit words, the same layout saveGame
                     // writes.
                     saveData[i >> 2] = (0xff & saveBytes[i]) << 24 | (0xff & saveBytes[i + 1]) << 16
                           | (0xff & saveBytes[i + 2]) << 8 | 0xff & saveBytes[i + 3];
                  }
               }
               if (saveBytes == null) {
                  resetSaveData();
               } else {
                  lives = savedLives = saveData[1];
                  scrollRight = saveData[13] == 1;
               }
               openPack("/1");
               readArrayEntry(0);
               sqrtTable = (int[]) readArrayEntry(1);
               closePack();
               textEncoding = "UTF-8";
               images = new Image[2];
               sprites = new TileRenderer[14];
               pauseRequested = false;
            }
            if (phase == 1) {
               setGameMode(2);
            }
            return;
         case 2:
            if (phase == 0) {
               try {
                  loadStrings(new StringBuffer().append("/").append("EN").toString());
               } catch (Exception e) {
               }
               openPack("/4");
               sprites[0] = loadSprite(0, 1, true);
               sprites[12] = loadSprite(1, 1, true);
               closePack();
               if (sprites[13] == null) {
                  openPack("/6");
                  sprites[13] = loadSprite(2, 1, true);
                  closePack();
               }
               repaintNeeded = true;
               screenBounds = new int[4];
            }
            if (phase == 1 && stateTime > 8500 && !finishLoading()) {
               pendingState = 3;
               loadType = 0;
               setGameMode(4);
            }
            if (phase == 2) {
               if (stateTime < 5000) {
                  gfx.setColor(-1);
                  fillRows(0, 160);
                  sprites[0].paintFrame(gfx, 0, 64, 160 - sprites[0].frameHeight() >> 1, 0);
                  repaintNeeded = false;
               } else if (stateTime < 8500) {
                  gfx.setColor(-1);
                  fillRows(0, 160);
                  if (splashFrame != 33) {
                     splashFrame = 33;
                  }
                  sprites[12].paintFrame(gfx, 0, 0, 0, 0);
               }
            }
            if (phase == 3) {
               sprites[0] = null;
               sprites[12] = null;
            }
            return;
         case 3:
            if (phase == 0) {
               clearKeys();
            }
            if (phase == 1) {
               if (!musicEnabled) {
                  musicEnabled = true;
                  soundEnabled = true;
                  titleMusicPending = true;
                  playMusic(0);
               }
               setGameMode(7);
               if (fullRepaint) {
                  playMusic(0);
               }
            }
            if (phase == 2) {
               gfx.setColor(0);
               fillRows(0, 160);
            }
            return;
         case 4:
            handleLoadingState(phase);
            return;
         case 5:
            if (phase == 0) {
               setMenuKeys(-1, -1, false);
               if (reloadPhase == 0) {
                  executeCommand(121, 1, 2, -1);
               }
            }
            if (phase == 1) {
               if (reloadPhase == 0) {
                  setGameMode(4);
                  reloadTarget = pendingState;
                  pendingState = 5;
                  reloadPhase = 1;
                  return;
               }
               setGameMode(reloadTarget);
               reloadPhase = 0;
            }
            return;
         case 7:
            if (phase == 0) {
               suppressMenuPaint = false;
               resetPlayTimer = true;
               resetProgress();
               saveGame();
               if (operatorUrl != null && !operatorUrl.equals("0")) {
                  operatorUrl = operatorUrl.trim();
               }
               if (pendingAbout) {
                  helpFromMainMenu = true;
                  showingHowToPlay = false;
                  transition = 4;
                  pendingState = 27;
                  pendingAbout = false;
                  return;
               }
               initMenu(0, mainMenuItems, 9);
               if (saveData[0] == 0) {
                  disableMenuItem(47, true);
               }
               setMenuKeys(31, 0, false);
               if (playTitleMusic) {
                  playMusic(0);
                  playTitleMusic = false;
               }
               openPack("/6");
               loadMenuBackground();
               closePack();
               repaintNeeded = true;
            }
            if (phase == 3) {
               suppressMenuPaint = false;
               savedMenuIndex[0] = menuIndex;
               images[1] = null;
               try {
                  System.gc();
                  Thread.sleep(10L);
               } catch (Exception e) {
               }
            }
            if (phase == 1) {
               if (dialogAnswered) {
                  dialogAnswered = false;
                  if (dialogTextId == 18 && dialogChoice == 1) {
                     runState = -1;
                     return;
                  }
                  if (dialogTextId == 40 && dialogChoice == 1) {
                     resetSaveData();
                     level = 0;
                     saveData[1] = 0;
                     savedLives = 0;
                     lives = 0;
                     pendingState = 16;
                     loadType = 1;
                     setGameMode(5);
                     saveData[5] = 1;
                     if (operatorUrl != null && !operatorUrl.equals("0")) {
                        saveData[5] = 3;
                     }
                     saveGame();
                  }
               } else {
                  int key;
                  if ((key = releasedKey()) != -1) {
                     if (key != 1 && key != 8) {
                        if (key != 2 && key != 14) {
                           if (key == 19) {
                              playMusic(13);
                              suppressMenuPaint = true;
                              transition = 5;
                              showDialog(18, 0);
                              repaintNeeded = true;
                           } else if (key == 18 || key == 5 || key == 11) {
                              switch (mainMenus[saveData[5]][mainMenuIndex]) {
                                 case 25: {
                                    replayMode = false;
                                    playMusic(13);
                                    int firstMenu = 0;
                                    if (operatorUrl != null && !operatorUrl.equals("0")) {
                                       firstMenu = 2;
                                    }
                                    if (saveData[5] == firstMenu) {
                                       level = 0;
                                       transition = 5;
                                       pendingState = 16;
                                       loadType = 1;
                                       resetSaveData();
                                       saveData[5] = 1;
                                       if (operatorUrl != null && !operatorUrl.equals("0")) {
                                          saveData[5] = 3;
                                       }
                                       saveGame();
                                       setGameMode(5);
                                       break;
                                    }
                                    transition = 5;
                                    showDialog(40, 0);
                                    break;
                                 }
                                 case 27:
                                    savedMenuIndex[2] = 0;
                                    transition = 4;
                                    pendingState = 9;
                                    optionsFromMainMenu = true;
                                    playMusic(13);
                                    repaintNeeded = true;
                                    break;
                                 case 32:
                                    replayMode = true;
                                    savedMenuIndex[6] = 0;
                                    transition = 4;
                                    pendingState = 8;
                                    savedLives = 0;
                                    lives = 0;
                                    playMusic(13);
                                    repaintNeeded = true;
                                    break;
                                 case 35:
                                    stopMusic();
                                    saveData[4] = 1;
                                    saveGame();
                                    new Thread(new UrlOpenTask()).start();
                                    playMusic(13);
                                    repaintNeeded = true;
                                    break;
                                 case 47:
                                    replayMode = false;
                                    level = saveData[0];
                                    lives = savedLives = saveData[1];
                                    pendingState = 16;
                                    loadType = 1;
                                    setGameMode(5);
                                    playMusic(13);
                                    repaintNeeded = true;
                                    break;
                                 case 93:
                                    skipFirstCinematic = true;
                                    replayMode = false;
                                    level = 0;
                                    transition = 5;
                                    pendingState = 16;
                                    loadType = 1;
                                    resetSaveData();
                                    saveData[5] = 1;
                                    if (operatorUrl != null && !operatorUrl.equals("0")) {
                                       saveData[5] = 3;
                                    }
                                    saveGame();
                                    setGameMode(5);
                                    break;
                                 default:
                                    playMusic(13);
                                    repaintNeeded = true;
                                    break;
                              }
                           } else {
                              repaintNeeded = true;
                           }
                        } else {
                           // Moving down past the last item stays on it. Scrolling keeps a 5-row
                           // window.
                           if (++mainMenuIndex > mainMenus[saveData[5]].length - 1) {
                              mainMenuIndex--;
                           } else if (mainMenuIndex >= mainMenuScroll + 5) {
                              mainMenuScroll++;
                           }
                           repaintNeeded = true;
                        }
                     } else {
                        if (--mainMenuIndex < 0) {
                           mainMenuScroll = 0;
                           mainMenuIndex = 0;
                        } else if (mainMenuIndex < mainMenuScroll) {
                           mainMenuScroll--;
                        }
                        repaintNeeded = true;
                     }
                  }
               }
               applyTransition();
            }
            if (phase == 2 && !suppressMenuPaint && (repaintNeeded || fullRepaint)) {
               drawMainMenu(gfx);
               repaintNeeded = false;
            }
            return;
         case 8:
            handleLevelSelectState(phase);
            return;
         case 9:
            if (phase == 0) {
               initMenu(2, optionsMenuItems, 7);
               if (!optionsFromMainMenu) {
                  disableMenuItem(39, true);
               }
               setMenuKeys(2, 0, false);
               repaintNeeded = true;
            }
            if (phase == 3) {
               savedMenuIndex[2] = menuIndex;
            }
            if (phase == 1) {
               if (dialogAnswered) {
                  dialogAnswered = false;
                  if (dialogTextId == 40 && dialogChoice == 1) {
                     if (operatorUrl != null && !operatorUrl.equals("0")) {
                        saveData[5] = 2;
                     } else {
                        saveData[5] = 0;
                     }
                     resetSaveData();
                     showDialog(42, -1);
                     dialogVisible = true;
                     optionsIndex = 0;
                  } else if (dialogTextId == 42) {
                     setMenuKeys(2, 0, false);
                  }
                  repaintNeeded = true;
               } else {
                  int key;
                  if ((key = releasedKey()) != -1) {
                     repaintNeeded = true;
                     // The last option is shown only when the main menu offers Continue (47).
                     int count = mainMenus[saveData[5]][0] == 47 ? optionItems.length : optionItems.length - 1;
                     if (key != 1 && key != 8) {
                        if (key != 2 && key != 14) {
                           if (key == 19) {
                              transition = 4;
                              pendingState = optionsFromMainMenu ? 7 : 12;
                              playMusic(13);
                           } else if (key == 18 || key == 5 || key == 11) {
                              switch (optionItems[optionsIndex]) {
                                 case 28:
                                    helpFromMainMenu = true;
                                    showingHowToPlay = true;
                                    transition = 4;
                                    pendingState = 26;
                                    break;
                                 case 29:
                                    helpFromMainMenu = true;
                                    showingHowToPlay = false;
                                    transition = 4;
                                    pendingState = 27;
                                    break;
                                 case 39:
                                    if (optionsFromMainMenu) {
                                       transition = 5;
                                       showDialog(40, 0);
                                       menuIndex = 0;
                                    }
                                    break;
                                 case 95:
                                    musicToggle = !musicToggle;
                                    if (musicEnabled = !musicEnabled) {
                                       titleMusicPending = true;
                                       playMusic(3);
                                       break;
                                    }
                                    stopMusic();
                                    break;
                                 case 96:
                                    if (soundEnabled = !soundEnabled) {
                                       stopMusic();
                                       playMusic(13);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              repaintNeeded = true;
                              if (optionItems[optionsIndex] != 95 && optionItems[optionsIndex] != 96 && soundEnabled) {
                                 playMusic(13);
                              }
                           }
                        } else if (++optionsIndex > count - 1) {
                           optionsIndex = 0;
                        }
                     } else if (--optionsIndex < 0) {
                        optionsIndex = count - 1;
                     }
                  }
               }
               applyTransition();
            }
            if (phase == 2 && (repaintNeeded || fullRepaint)) {
               drawGame();
               if (!dialogVisible) {
                  setClip(0, 0, 128, 160);
                  drawOptionsMenu(gfx);
               }
               repaintNeeded = false;
            }
            return;
         case 10:
            if (phase == 0) {
               setMenuKeys(2, 0, false);
               repaintNeeded = true;
            }
            if (phase == 3) {
               savedMenuIndex[2] = menuIndex;
            }
            if (phase == 1) {
               if (dialogAnswered) {
                  dialogAnswered = false;
                  repaintNeeded = true;
               } else {
                  int key;
                  if ((key = releasedKey()) != -1) {
                     repaintNeeded = true;
                     int count = optionItems.length - 2;
                     if (key != 1 && key != 8) {
                        if (key != 2 && key != 14) {
                           if (key == 19) {
                              transition = 4;
                              pendingState = 12;
                              playMusic(13);
                           } else if (key == 18 || key == 5 || key == 11) {
                              switch (optionItems[pauseOptionsIndex]) {
                                 case 28:
                                    transition = 4;
                                    pendingState = 26;
                                    helpFromMainMenu = false;
                                    showingHowToPlay = true;
                                    break;
                                 case 95:
                                    musicToggle = !musicToggle;
                                    if (musicEnabled = !musicEnabled) {
                                       titleMusicPending = true;
                                       playMusic(1);
                                       break;
                                    }
                                    stopMusic();
                                    break;
                                 case 96:
                                    if (soundEnabled = !soundEnabled) {
                                       stopMusic();
                                       playMusic(13);
                                    }
                                    break;
                                 default:
                                    break;
                              }
                              repaintNeeded = true;
                              if (optionItems[pauseOptionsIndex] != 95 && optionItems[pauseOptionsIndex] != 96 && soundEnabled) {
                                 playMusic(13);
                              }
                           }
                        } else if (++pauseOptionsIndex > count - 1) {
                           pauseOptionsIndex = 0;
                        }
                     } else if (--pauseOptionsIndex < 0) {
                        pauseOptionsIndex = count - 1;
                     }
                  }
               }
               applyTransition();
            }
            if (phase == 2 && (repaintNeeded || fullRepaint)) {
               drawGame();
               if (!dialogVisible) {
                  setClip(0, 0, 128, 160);
                  drawPauseOptions(gfx);
               }
               repaintNeeded = false;
            }
            return;
         case 12:
            if (phase == 3) {
               suppressMenuPaint = false;
            }
            if (phase == 0) {
               suppressMenuPaint = false;
               stopMusic();
               try {
                  // A support URL that starts with "0" turns on the short pause menu without the
                  // support entry.
                  if (supportUrl == null && (supportUrl = GloftTR2M.instance.getAppProperty("URL-SUPPORT")
                        .trim()) != null) {
                     if (supportUrl.indexOf("0") == 0) {
                        pauseMenuType = 1;
                     } else {
                        pauseMenuType = 0;
                     }
                  }
               } catch (Exception e) {
                  pauseMenuType = 1;
               }
               pauseIndex = 0;
               pauseScroll = 0;
               initMenu(4, pauseMenuItems, 5);
               setMenuKeys(2, 0, false);
               repaintNeeded = true;
               hudRefresh = 3;
            }
            if (phase == 3) {
               savedMenuIndex[4] = 0;
               hudDirty = true;
               hudFrames = 0;
               if (BitmapFont.pagedText != null) {
                  BitmapFont.paginate(BitmapFont.pagedText, 124, 30);
               }
            }
            if (phase == 1) {
               if (dialogAnswered) {
                  dialogAnswered = false;
                  if (dialogChoice == 1) {
                     dialogPage = BitmapFont.pageCount;
                     hudDirty = true;
                     if (dialogTextId == 50) {
                        playMusic(13);
                        playTitleMusic = true;
                        loadType = 2;
                        pendingState = 7;
                        killCount = 0;
                        resetProgress();
                        saveGame();
                        forceLoadingRedraw = true;
                        setGameMode(4);
                        return;
                     }
                     if (dialogTextId == 18) {
                        saveGame();
                        runState = -1;
                        return;
                     }
                     if (dialogTextId == 23) {
                        lives = savedLives = saveData[1];
                        killCount = 0;
                        dialogPage = 1000;
                        hudDirty = true;
                        resetProgress();
                        pendingState = 16;
                        loadType = 3;
                        setGameMode(5);
                        return;
                     }
                     if (dialogTextId == 128) {
                        saveGame();
                        new Thread(new StoredUrlOpenTask()).start();
                        return;
                     }
                  }
                  repaintNeeded = true;
               } else {
                  int key;
                  if ((key = releasedKey()) != -1) {
                     repaintNeeded = true;
                  }
                  if (key != 1 && key != 8) {
                     if (key != 2 && key != 14) {
                        if (key == 19) {
                           playMusic(13);
                           resetPlayTimer = false;
                           transition = 4;
                           pendingState = 16;
                        } else if (key == 18 || key == 5 || key == 11) {
                           switch (pauseMenus[pauseMenuType][pauseIndex]) {
                              case 27:
                                 setGameMode(10);
                                 break;
                              case 28:
                                 transition = 4;
                                 pendingState = 26;
                                 helpFromMainMenu = false;
                                 showingHowToPlay = true;
                                 break;
                              case 31:
                                 suppressMenuPaint = true;
                                 transition = 5;
                                 showDialog(18, 0);
                                 break;
                              case 49:
                                 suppressMenuPaint = true;
                                 transition = 5;
                                 showDialog(23, 0);
                                 break;
                              case 53:
                                 suppressMenuPaint = true;
                                 transition = 5;
                                 showDialog(50, 0);
                                 break;
                              case 95:
                                 if (musicEnabled = !musicEnabled) {
                                    playMusic(1);
                                    break;
                                 }
                                 stopMusic();
                                 break;
                              case 96:
                                 if (soundEnabled = !soundEnabled) {
                                    stopMusic();
                                    playMusic(13);
                                 }
                                 break;
                              case 97:
                                 try {
                                    suppressMenuPaint = true;
                                    transition = 5;
                                    showDialog(128, 0);
                                    break;
                                 } catch (Exception e) {
                                    new StringBuffer().append("!!!Customer Support: ").append(e.toString());
                                    break;
                                 }
                              default:
                                 break;
                           }
                           if (pauseMenus[pauseMenuType][pauseIndex] != 95 && pauseMenus[pauseMenuType][pauseIndex] != 96
                                 && soundEnabled) {
                              playMusic(13);
                           }
                        }
                     } else if (++pauseIndex > pauseMenus[pauseMenuType].length - 1) {
                        pauseIndex--;
                     } else if (pauseIndex >= pauseScroll + 5) {
                        pauseScroll++;
                     }
                  } else if (--pauseIndex < 0) {
                     pauseIndex = 0;
                     pauseScroll = 0;
                  } else if (pauseIndex < pauseScroll) {
                     pauseScroll--;
                  }
                  applyTransition();
               }
            }
            if (phase == 2 && !suppressMenuPaint && (repaintNeeded || fullRepaint)) {
               if (!dialogVisible) {
                  drawPauseMenu(gfx);
               }
               repaintNeeded = false;
            }
            return;
         case 16:
            if (phase == 0) {
               setMenuKeys(-1, -2, false);
               loadType = 4;
               pauseRequested = false;
               cameraTarget = playerActor;
               // The skip soft key is restored when returning to a skippable cinematic, directly
               // or through its dialog.
               if (cinematicSkippable && (playState == 2 || playState == 1 && prevPlayState == 2)) {
                  setMenuKeys(5, -2, false);
               }
               playerActor.facing = 1;
               if (resetPlayTimer) {
                  resetPlayTimer = false;
                  levelStartTime = System.currentTimeMillis();
               }
               hudRefresh = 3;
            }
            if (phase == 1) {
               boolean qteDone = false;
               if (qteKey > -1 && qteActive) {
                  if (qteHoldTime > 0) {
                     int held;
                     // While a hold QTE is running, releasing or switching keys resets the 250 ms
                     // timer. The pairs accept either the numpad key or its direction alias.
                     if ((held = heldKey()) != 6 + qteKey && (qteKey != 2 || held != 1) && (qteKey != 6 || held != 4)
                           && (qteKey != 4 || held != 3) && (qteKey != 8 || held != 2) && (qteKey != 5 || held != 5)) {
                        qteHoldTime = 250;
                     } else {
                        qteHoldTime -= frameDelta;
                        new StringBuffer().append("HOLDING QTEkey. Time left = ").append(qteHoldTime);
                     }
                     if (qteHoldTime <= 0) {
                        qteDone = true;
                     }
                  } else {
                     int key;
                     if ((key = releasedKey()) == 6 + qteKey || qteKey == 2 && key == 1 || qteKey == 6 && key == 4
                           || qteKey == 4 && key == 3 || qteKey == 8 && key == 2 || qteKey == 5 && key == 5) {
                        qteDone = true;
                     }
                  }
                  if (qteDone) {
                     qteSucceeded = true;
                     qteActive = false;
                     clearKeys();
                  }
               }
               if (stateFrames % 500 == 0) {
                  System.gc();
                  Thread.sleep(10L);
               }
               boolean tick = false;
               // In slow motion the frame delta is halved before it is added, so game ticks come
               // at half rate. There is one tick per 66 ms.
               if ((tickAccumulator += frameDelta >> (GameObject.hitFlashTimer > 0 ? 1 : 0)) >= 66) {
                  tickAccumulator %= 66;
                  tick = true;
               }
               switch (playState) {
                  case 0:
                     if (tick) {
                        updateBackgroundCinematics();
                     }
                     updateCamera();
                     break;
                  case 1:
                     if (dialogActorId > 0) {
                        if (prevPlayState == 2 && cinematicSkippable && isKeyJustPressed(19)) {
                           GameObject.findById(dialogActorId).talkTextId = -1;
                           setPlayState(prevPlayState);
                           endCinematic();
                           skipCinematic();
                           startCinematic(skipCinematicId, false);
                           dialogPage = BitmapFont.pageCount;
                           hudDirty = true;
                           break;
                        }
                        if (!isKeyReleased(11) && !isKeyReleased(5)) {
                           break;
                        }
                        // If the next page would start past the last line, the page is advanced
                        // twice. This lets a short last page end the dialog at once.
                        if (++dialogPage * BitmapFont.linesPerPage >= BitmapFont.lineCount) {
                           dialogPage++;
                        }
                        if (dialogPage >= BitmapFont.pageCount) {
                           GameObject.findById(dialogActorId).talkTextId = -1;
                           new StringBuffer().append("Goto to State = ").append(prevPlayState);
                           // This keeps the dialog from returning to itself when the previous
                           // state was also dialog.
                           if (1 == prevPlayState) {
                              prevPlayState = 0;
                              new StringBuffer().append("Fail Safe from getting stuck in Dialog Mode = ")
                                    .append(prevPlayState);
                           }
                           setPlayState(prevPlayState);
                           if (level == 16) {
                              playerActor.setState(0);
                           }
                           BitmapFont.pagedText = null;
                           hudDirty = true;
                        }
                        clearKeys();
                        break;
                     }
                     switch (dialogEndPhase) {
                        case 0:
                           dialogEndPhase = 2;
                           break;
                        case 1:
                           dialogEndPhase = 0;
                           break;
                        case 2:
                           setPlayState(prevPlayState);
                           if (level == 16) {
                              playerActor.setState(0);
                           }
                           break;
                        default:
                           break;
                     }
                     break;
                  case 2:
                     if (tick) {
                        updateBackgroundCinematics();
                        if (cinematicSkippable && isKeyJustPressed(19) || skipFirstCinematic) {
                           skipFirstCinematic = false;
                           endCinematic();
                           skipCinematic();
                           startCinematic(skipCinematicId, false);
                           dialogPage = 1000;
                           hudDirty = true;
                           break;
                        }
                        if (updateCinematic()) {
                           endCinematic();
                        }
                     }
                     break;
                  case 3:
                     if (tick) {
                        new StringBuffer().append("Ending cinematic, ").append(cinematicDepth);
                        // The hero is released and play returns to normal only when the outermost
                        // nested cinematic ends.
                        if (--cinematicDepth <= 0) {
                           cinematicDepth = 0;
                           camera.sendEvent(23, -1);
                           GameObject.refreshView();
                           setMenuKeys(-1, -2, false);
                           if (cinematicDepth <= 0) {
                              playerActor.disabled = false;
                              playerActor.animationPaused = false;
                              setPlayState(0);
                           } else {
                              new StringBuffer().append("GPS = ").append(playState);
                           }
                           playerActor.disabled = false;
                        }
                     }
                     break;
                  case 5:
                     if (tick) {
                        updateBackgroundCinematics();
                     }
                     updateCamera();
                     break;
                  case 6:
                     if (tick) {
                        updateBackgroundCinematics();
                     }
                     break;
                  default:
                     break;
               }
               if (playState != 2 && playState != 3) {
                  GameObject.refreshView();
               }
               GameObject.updateMoved(1);
               if (showDirectionArrow) {
                  directionArrow.advance(frameDelta);
               }
               // The right soft key or a return from the background (fullRepaint) pauses the game,
               // once, until the pause state is entered again.
               if (releasedKey() == 18 || fullRepaint && !pauseRequested) {
                  pauseRequested = true;
                  playMusic(13);
                  setGameMode(12);
               }
            }
            if (phase == 2) {
               drawGame();
            }
            return;
         case 22:
            if (phase == 0) {
               repaintNeeded = true;
               killCount = 0;
               resetPlayTimer = true;
               transition = 5;
               // Values below 6 mean a checkpoint is saved, so the retry prompt differs.
               if (saveData[15] < 6 && replayMode || saveData[6] < 6 && !replayMode) {
                  showDialog(33, 1);
               } else {
                  showDialog(23, 1);
               }
            }
            if (phase == 1) {
               if (dialogAnswered) {
                  dialogAnswered = false;
                  if (dialogChoice == 1) {
                     loadType = 3;
                     setGameMode(5);
                     retryCount++;
                     if (!replayMode) {
                        lives = savedLives = saveData[1];
                        saveGame();
                     }
                  } else {
                     retryCount = 0;
                     if (replayMode) {
                        saveData[15] = 6;
                     } else {
                        saveData[6] = 6;
                     }
                     saveGame();
                     loadType = 2;
                     pendingState = 7;
                     forceLoadingRedraw = true;
                     playTitleMusic = true;
                     setGameMode(4);
                  }
               } else {
                  applyTransition();
               }
            }
            if (phase == 2 && repaintNeeded) {
               sprites[13].paintFrame(gfx, 4, 0, 0, 0);
               BitmapFont.setFont(0);
               BitmapFont.drawString(gfx, getString(19), 64, 10, 3);
            }
            return;
         case 26:
            handleHelpState(phase);
            return;
         case 27:
            handleAboutState(phase);
            return;
         case 28:
            handleLevelEndState(phase);
            return;
         case 29: {
            if (phase == 0) {
               setMenuKeys(-1, 1, false);
            }
            int key;
            if (phase == 1 && ((key = releasedKey()) == 5 || key == 11 || key == 18)) {
               forceLoadingRedraw = true;
               if (operatorUrl != null && !operatorUrl.equals("0")) {
                  returnToOperatorScreen = true;
               }
               pendingAbout = true;
               returnToMainMenu();
            }
            if (phase == 2) {
               sprites[13].paintFrame(gfx, 4, 0, 0, 0);
               BitmapFont.setFont(0);
               BitmapFont.drawString(gfx, getString(103), 64, 10, 3);
               BitmapFont.setFont(1);
               String text;
               BitmapFont.wrap(text = getString(104), 108);
               BitmapFont.drawWrapped(gfx, text, 64, 80, 3);
            }
            return;
         }
         case 30:
            handlePromoState(phase);
            return;
         case 31: {
            if (phase == 0) {
               stopMusic();
               setMenuKeys(-1, 1, false);
            }
            int key;
            if (phase == 1 && ((key = releasedKey()) == 5 || key == 11 || key == 18)) {
               new Thread(new UrlOpenTask()).start();
            }
            if (phase == 2) {
               sprites[13].paintFrame(gfx, 4, 0, 0, 0);
               BitmapFont.setFont(1);
               String text;
               BitmapFont.wrap(text = getString(107), 120);
               BitmapFont.drawWrapped(gfx, text, 64, 80, 3);
            }
            return;
         }
         default:
            new StringBuffer().append("State [").append(state).append("] is undefined.");
            return;
      }
   }

   // Each record: 16-bit little-endian words, word 4 holds the parameter count minus 5.
   private static void loadLevelObjects(byte[] data) {
      int pos = 0;
      while (pos < data.length) {
         int count;
         // Word 4, read from byte offset 8, holds the parameter count minus 5. A record with 0
         // there has exactly 5 words.
         int[] params = new int[count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5];
         for (int i = 0; i < count; i++) {
            params[i] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
            pos += 2;
         }
         // Type 17 records only tune the enemy parameter table. Types 22 and 23 are skipped.
         if (params[0] == 17) {
            if (enemyParams == null) {
               enemyParams = new short[30][11];
            }
            enemyParams[params[6]][4] = (short) params[11];
            enemyParams[params[6]][7] = (short) params[14];
            continue;
         }
         if (params[0] != 23 && params[0] != 22) {
            GameObject actor;
            (actor = new GameObject()).init(params);
            GameObject.addToList(actor, 5);
         }
      }
   }

   private static void loadActors(byte[] data) {
      int pos = 0;
      objectCounter = 0;
      camera = GameObject.create(new int[]{3, -1, 0, 0, 0});
      while (pos < data.length) {
         int count;
         int[] params = new int[count = ((data[pos + 8 + 1] & 0xff) << 8 | data[pos + 8] & 0xff) + 5];
         for (int i = 0; i < count; i++) {
            params[i] = (data[pos + 1] & 0xff) << 8 | data[pos] & 0xff;
            pos += 2;
         }
         GameObject.create(params);
      }
   }

   private static void unpackNibbles(byte[] data) {
      mapNibbles = new byte[data.length << 1];
      int pos = 0;
      for (int i = 0; i < data.length; i++) {
         // The high nibble comes first, so each byte becomes two map values.
         mapNibbles[pos++] = (byte) (data[i] >> 4 & 0xf);
         mapNibbles[pos++] = (byte) (data[i] & 0xf);
      }
   }

   private static boolean finishLoading() {
      if (loadingActive && loadingDone) {
         setGameMode(pendingState);
         loadingActive = false;
         pendingState = -1;
         return true;
      }
      return false;
   }

   private void loadStep() {
      loadingRedraw = true;
      if (loadingMode == 0) {
         switch (loadingStep) {
            case 0:
               try {
                  BitmapFont.loadGlyphs();
                  BitmapFont.loadCharCodes();
                  loadStrings(new StringBuffer().append("/").append("EN").toString());
                  break;
               } catch (Exception e) {
                  break;
               }
            case 1:
               openPack("/5");
               break;
            case 2:
               sprites[4] = loadSprite(0, 1, true);
               sprites[5] = loadSprite(1, 1, true);
               sprites[7] = loadSprite(2, 1, true);
               break;
            case 3:
               loadLevelObjects(readEntry(3));
               break;
            case 4:
               closePack();
               break;
            case 5: {
               openPack("/6");
               byte[] data = readEntry(0);
               images[0] = Image.createImage(data, 0, data.length);
               loadMenuBackground();
               closePack();
               break;
            }
            case 6:
               if (operatorUrl != null && !operatorUrl.equals("0")) {
                  if (saveData[5] < 3) {
                     saveData[5] = 2;
                  }
                  break;
               }
               if (saveData[5] < 1) {
                  saveData[5] = 0;
               }
               break;
            default:
               break;
         }
      } else if (loadingMode == 1) {
         switch (loadingStep) {
            case 0:
               GameObject.initArrays();
               break;
            case 1:
               openPack("/8");
               (tileset = loadSprite(levelTilesets[level], 1, true)).prepare();
               new StringBuffer().append("Gamelevel is ").append(level);
               closePack();
               break;
            case 2:
               openPack(levelPacks[level]);
               try {
                  viewWidth = 128;
                  viewHeight = 160;
                  cameraCenterX = viewWidth >> 1 << 8;
                  cameraCenterY = viewHeight >> 1 << 8;
                  screenBounds[0] = 5;
                  screenBounds[1] = 5;
                  screenBounds[2] = viewWidth - 10;
                  screenBounds[3] = viewHeight - 10;
                  TileMap.init();
                  TileMap.loadLayer(readEntry(0), readEntry(1), readEntry(2), tileset);
                  TileMap.setCamera(0, 0);
                  unpackNibbles(readEntry(3));
                  break;
               } catch (Exception e) {
                  new StringBuffer().append("Exception : ").append(e.toString());
                  break;
               }
            case 3:
               playerActor = null;
               loadActors(readEntry(4));
               break;
            case 4:
               loadCinematics(readEntry(5));
               closePack();
               break;
            case 5:
               (directionArrow = new TileMap(sprites[4], 93, 70)).setSequence(1, -1);
               break;
            case 6:
               openPack("/9");
               new StringBuffer().append("load obj sprite step ").append(loadingStep - 6);
               GameObject.loadObjectSprites(loadingStep - 6);
               sprites[11] = loadSprite(2, 1, true);
               break;
            case 11:
               closePack();
               openPack("/10");
               new StringBuffer().append("load char sprite step ").append(loadingStep - 11);
               GameObject.loadCharSprites(loadingStep - 11);
               break;
            case 14: {
               closePack();
               int character = loadingStep - 14;
               new StringBuffer().append("load char mmap step ").append(character);
               if (GameObject.levelImagesLoaded[character] && GameObject.levelImagesFailed[character]) {
                  openPack(charMmapPacks[character]);
                  for (int i = 0; i < charMmapCounts[character]; i++) {
                     GameObject.levelImages[character].setModuleMap(i, readEntry(i));
                  }
                  closePack();
               }
               break;
            }
            case 17:
               GameObject.updateAll();
               GameObject.resetGlobals();
               qteKey = 0;
               qteSucceeded = false;
               qteActive = false;
               break;
            case 18:
               try {
                  clearStrings();
                  new StringBuffer().append("Lev : ").append(level);
                  loadLevelStrings(new StringBuffer().append("/").append("EN").toString(), 0, 1 + level);
               } catch (Exception e) {
               }
               spawnSlots = new GameObject[5];
               setPlayState(0);
               break;
            default:
               // Steps 7-10, 12-13 and 15-17 fall to default and continue the batch begun at 6, 11
               // and 14. The mmap loop leaves out character 2 there.
               if (loadingStep > 6 && loadingStep < 11) {
                  new StringBuffer().append("load obj sprite step ").append(loadingStep - 6);
                  GameObject.loadObjectSprites(loadingStep - 6);
                  break;
               }
               if (loadingStep > 11 && loadingStep < 14) {
                  new StringBuffer().append("*load char sprite step ").append(loadingStep - 11);
                  GameObject.loadCharSprites(loadingStep - 11);
                  break;
               }
               if (loadingStep > 14 && loadingStep < 18) {
                  int character = loadingStep - 14;
                  new StringBuffer().append("load char mmap step ").append(character);
                  if (character != 2 && GameObject.levelImagesLoaded[character] && GameObject.levelImagesFailed[character]) {
                     openPack(charMmapPacks[character]);
                     for (int i = 0; i < charMmapCounts[character]; i++) {
                        GameObject.levelImages[character].setModuleMap(i, readEntry(i));
                     }
                     closePack();
                  }
               }
               break;
         }
      } else if (loadingMode == 2 || loadingMode == 3) {
         boolean toMenu = pendingState == 7;
         loadingRedraw = false;
         switch (loadingStep) {
            case 0:
               try {
                  GameObject.clearAll();
                  for (int i = 0; i < 5; i++) {
                     spawnSlots[i] = null;
                  }
                  spawnSlots = null;
                  break;
               } catch (Exception e) {
                  break;
               }
            case 1:
               GameObject.releaseImages();
               directionArrow = null;
               break;
            case 2:
               tileset.release();
               tileset = null;
               TileMap.resetLayer();
               // Mode 3 unloads and then switches to the level-load steps. Step -1 becomes 0 after
               // the increment below.
               if (loadingMode == 3) {
                  loadingMode = 1;
                  loadingStep = -1;
               }
               if (toMenu) {
                  openPack("/6");
                  byte[] data = readEntry(0);
                  images[0] = Image.createImage(data, 0, data.length);
                  closePack();
               }
               break;
            case 3:
               if (toMenu) {
                  pauseRequested = false;
               }
               break;
            default:
               break;
         }
      }
      // loadStep runs one step per frame, so the loading bar can redraw between the heavy steps.
      if (!loadingDone && ++loadingStep >= loadingStepCount) {
         loadingDone = true;
      }
   }

   static TileRenderer loadSprite(int index, int palettes, boolean flag) {
      System.gc();
      TileRenderer sprite;
      (sprite = new TileRenderer()).load(readEntry(index), 0);
      // Each set bit of palettes builds that palette index. For example, 5 builds palettes 0 and
      // 2.
      for (int i = 0; palettes >> i != 0; i++) {
         if ((palettes >> i & 1) != 0) {
            sprite.buildPalette(i, 0, -1, -1);
         }
      }
      sprite.completeLoad();
      return sprite;
   }

   private static void loadMenuBackground() {
      byte[] data = readEntry(1);
      images[1] = Image.createImage(data, 0, data.length);
      try {
         operatorUrl = GloftTR2M.instance.getAppProperty("URL-OPERATOR");
         return;
      } catch (Exception e) {
         new StringBuffer().append("!!!IGP 1.0: ").append(e.toString());
         return;
      }
   }

   private static void setMenuKeys(int right, int left, boolean flag) {
      leftSoftKey = left;
      rightSoftKey = right;
      softKeyFlag = flag;
   }

   private static void drawSoftKeys(Graphics g) {
      if (BitmapFont.loaded) {
         BitmapFont.setFont(1);
         if (state == 16 && rightSoftKey == 5) {
            BitmapFont.setFont(2);
         }
         if (leftSoftKey != -1) {
            if (leftSoftKey == -2) {
               sprites[5].paintFrame(gfx, 5, 2, 158, 24);
            } else {
               BitmapFont.drawString(g, getString(leftSoftKey), 2, 159, 36);
            }
         }
         if (rightSoftKey != -1) {
            if (rightSoftKey == -2) {
               sprites[5].paintFrame(gfx, 4, 126, 158, 24);
            } else {
               BitmapFont.drawString(g, getString(rightSoftKey), 126, 159, 40);
            }
         }
      }
      if (state == 16 && playerActor.energy >= 60 && playState != 2 && playState != 1 && rightSoftKey != 5) {
         sprites[5].paintFrame(gfx, 13, 121, 159, 0);
      }
   }

   private static void initMenu(int slot, int[] items, int visibleCount) {
      menuItemCount = items.length;
      for (int i = 0; i < menuItemCount; i++) {
         menuItems[i] = items[i];
      }
      menuScroll = 0;
      menuVisibleCount = visibleCount;
      // The saved index is reset when it exceeds the item count. The value equal to the count is
      // not caught by this check.
      if ((menuIndex = slot < 0 ? 0 : savedMenuIndex[slot]) > menuItemCount) {
         menuIndex = 0;
      }
      if (menuIndex > menuVisibleCount - 1) {
         menuScroll = menuIndex - (menuVisibleCount - 1);
      }
   }

   // Marks an item as disabled (high bit) or removes it from the list.
   private static void disableMenuItem(int item, boolean remove) {
      boolean removed = false;
      for (int i = 0; i < menuItemCount; i++) {
         if (menuItems[i] == item) {
            // The high bit marks a disabled entry. Navigation skips such entries.
            menuItems[i] |= 0x80000000;
            if (remove) {
               removed = true;
            }
         }
         // Once the item is removed, each later entry shifts down one place. This reads one slot
         // past the live count.
         if (removed) {
            menuItems[i] = menuItems[i + 1];
         }
      }
      if (removed) {
         menuItemCount--;
         if (menuIndex > menuItemCount) {
            menuIndex = 0;
         }
         if (menuIndex > menuVisibleCount - 1) {
            menuScroll = menuIndex - (menuVisibleCount - 1);
         }
      }
   }

   private static void updateMenuNavigation() {
      int key = releasedKey();
      if (state != 8 && (key == 1 || key == 8) || state == 8 && (key == 3 || key == 10)) {
         do {
            if (--menuIndex < menuScroll) {
               menuScroll--;
            }
            if (menuIndex < 0) {
               menuIndex = menuItemCount - 1;
               // Wrapping to the last item scrolls so the final page is full, without going below
               // 0.
               menuScroll = 0 > menuItemCount - menuVisibleCount ? 0 : menuItemCount - menuVisibleCount;
            }
         } while ((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
         repaintNeeded = true;
      }
      if (state != 8 && (key == 2 || key == 14) || state == 8 && (key == 4 || key == 12)) {
         do {
            if (++menuIndex > menuScroll + menuVisibleCount - 1) {
               menuScroll++;
            }
            if (menuIndex == menuItemCount) {
               menuIndex = 0;
               menuScroll = 0;
            }
         } while ((menuItems[menuIndex] & 0x80000000) == Integer.MIN_VALUE);
         repaintNeeded = true;
      }
   }

   private static boolean applyTransition() {
      if (transition == 4) {
         setGameMode(pendingState);
         transition = 0;
      } else if (transition == 1) {
         if (hudDirty) {
            drawHudFrame();
         }
         setGameMode(4);
         transition = 0;
      } else if (transition == 2) {
         dialogVisible = true;
         transition = 0;
      } else if (transition == 3) {
         dialogVisible = false;
         repaintNeeded = true;
         transition = 0;
      }
      return false;
   }

   private static void drawHudFrame() {
      gfx.setColor(255, 255, 255);
      gfx.fillRect(0, 0, 128, 25);
      gfx.setColor(7896192);
      gfx.fillRect(1, 1, 126, 23);
   }

   private static void showDialog(int textId, int choice) {
      if (choice < 0) {
         dialogType = 0;
      } else {
         dialogType = 1;
      }
      dialogTextId = textId;
      dialogText = getString(textId);
      dialogChoice = choice;
      dialogDefaultChoice = choice;
      BitmapFont.wrap(dialogText, 112);
      if (transition == 5) {
         transition = 2;
      }
      repaintNeeded = true;
   }

   public static boolean isActionKey(int mask) {
      boolean down = false;
      switch (mask) {
         case 1:
            if (isKeyHeld(6)) {
               down = true;
            }
            return down;
         case 2:
            break;
         case 8:
            if (isKeyHeld(9)) {
               down = true;
            }
            return down;
         case 128:
            if (isKeyHeld(13)) {
               down = true;
            }
            return down;
         case 512:
            if (isKeyHeld(15)) {
               down = true;
            }
            return down;
         case 1028:
            if (!isKeyHeld(1) && !isKeyHeld(8)) {
               return down;
            }
            return true;
         case 2304:
            if (!isKeyHeld(2) && !isKeyHeld(14)) {
               return down;
            }
            return true;
         case 4112:
            if (!isKeyHeld(3) && !isKeyHeld(10)) {
               return down;
            }
            down = true;
            break;
         case 8256:
            if (!isKeyHeld(4) && !isKeyHeld(12)) {
               return down;
            }
            return true;
         case 16416:
            if (!isKeyHeld(11) && !isKeyHeld(5)) {
               return down;
            }
            return true;
         default:
            return down;
      }
      if (isKeyHeld(7)) {
         down = true;
      }
      return down;
   }

   private static void resetSaveData() {
      if (saveData == null) {
         saveData = new int[24];
         saveBytes = new byte[96];
         saveData[4] = 0;
      }
      if (operatorUrl != null && !operatorUrl.equals("0")) {
         if (saveData[5] < 3) {
            saveData[5] = 2;
         }
      } else if (saveData[5] < 1) {
         saveData[5] = 0;
      }
      saveData[0] = 0;
      saveData[3] = 0;
      saveData[1] = 0;
      savedLives = 0;
      lives = 0;
      saveData[6] = 6;
      saveData[8] = 0;
      saveData[9] = 0;
      saveData[10] = 0;
      saveData[11] = 0;
      saveData[13] = 1;
      saveData[7] = 0;
      saveData[14] = 0;
      saveData[15] = 6;
      saveData[17] = 0;
      saveData[18] = 0;
      saveData[19] = 0;
      saveData[20] = 0;
      saveData[22] = 1;
      saveData[16] = 0;
      saveData[23] = 0;
      saveGame();
      selectedLevel = 0;
   }

   private static void saveGame() {
      try {
         // savedLives is always copied into slot 1 before saving.
         saveData[1] = savedLives;
         int length = saveData.length;
         for (int i = 0; i < length; i++) {
            int pos = i << 2;
            saveBytes[pos] = (byte) (saveData[i] >> 24);
            saveBytes[pos + 1] = (byte) (saveData[i] >> 16);
            saveBytes[pos + 2] = (byte) (saveData[i] >> 8);
            saveBytes[pos + 3] = (byte) saveData[i];
         }
         byte[] bytes = saveBytes;
         int byteCount = bytes.length;
         try {
            openRecordStore("SM4");
            // There is only ever record 1. It is overwritten when present and created otherwise.
            if (recordStore.getNumRecords() > 0) {
               recordStore.setRecord(1, bytes, 0, byteCount);
            } else {
               recordStore.addRecord(bytes, 0, byteCount);
            }
         } catch (RecordStoreException e) {
         }
         closeRecordStore();
         return;
      } catch (Exception e) {
         return;
      }
   }

   private static void fillRect(int x, int y, int width, int height, int color) {
      gfx.setColor(color);
      gfx.fillRect(x, y, width, height);
   }

   private static void loadSounds() {
      try {
         openPack("/3");
         for (int i = 0; i < 15; i++) {
            soundData[i] = readEntry(i);
         }
         closePack();
         return;
      } catch (Exception e) {
         return;
      }
   }

   // Indices up to 6 are music tracks, higher ones are sound effects.
   public static void playMusic(int index) {
      if (!musicEnabled && !soundEnabled) {
         return;
      }
      if (index <= 6) {
         // When music is off, only track 0 may still play, and only while titleMusicPending is
         // set.
         if (!musicEnabled && (!titleMusicPending || index != 0)) {
            return;
         }
      } else if (!soundEnabled) {
         return;
      }
      if (player != null) {
         // 400 is Player.STARTED. A sound that is still playing is not cut off by a new request.
         if (player.getState() == 400) {
            return;
         }
         stopMusic();
      }
      titleMusicPending = false;
      if (soundData[index] != null) {
         try {
            if ((player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), "audio/midi")) != null) {
               player.setLoopCount(1);
               player.start();
            }
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   public static void stopMusic() {
      if (player != null) {
         try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
            return;
         } catch (Exception e) {
            return;
         }
      }
   }

   private static void loadCinematics(byte[] data) {
      trackCount = 0;
      // pos is a short, so cinematic data larger than 32767 bytes would wrap to a negative offset.
      short pos = 1;
      cinematicIds = new short[cinematicCount = data[0] & 0xff];
      cinematicTrackCounts = new byte[cinematicCount];
      new StringBuffer().append("_nCinematicsCount=").append(cinematicCount);
      for (int i = 0; i < cinematicCount; i++) {
         // Header layout: a count byte, then for each cinematic a 16-bit id and a track-count
         // byte.
         cinematicIds[i] = (short) ((data[pos + 1] & 0xff) << 8 | data[pos] & 0xff);
         short countPos = (short) (pos + 2);
         pos = (short) (countPos + 1);
         cinematicTrackCounts[i] = data[countPos];
         trackCount += cinematicTrackCounts[i];
      }
      new StringBuffer().append("total tracks: ").append(trackCount);
      trackOffsets = new short[trackCount + 1];
      trackActive = new boolean[trackCount];
      trackFrame = new int[trackCount];
      trackType = new byte[trackCount];
      trackFlags = new byte[trackCount];
      trackPrevKey = new int[trackCount];
      trackKeyOffset = new int[trackCount];
      trackEnd = new int[trackCount];
      trackStepX = new int[trackCount];
      trackStepY = new int[trackCount];
      trackActors = new GameObject[trackCount];
      cinematicData = data;
      int track = 0;
      for (int cine = 0; cine < cinematicCount; cine++) {
         for (int t = 0; t < cinematicTrackCounts[cine]; t++) {
            trackOffsets[track] = pos;
            byte type = data[pos];
            trackType[track] = type;
            trackFlags[track] = data[pos + 1];
            short headerEnd = (short) (pos + 2);
            // Types 2 and 3 carry an extra 16-bit actor id after the type and flags bytes.
            if (type == 2 || type == 3) {
               headerEnd += 2;
            }
            short keyCount = (short) ((data[headerEnd + 1] & 0xff) << 8 | data[headerEnd] & 0xff);
            pos = (short) (headerEnd + 2);
            for (int k = 0; k < keyCount; k++) {
               short countPos = (short) (pos + 2);
               pos = (short) (countPos + 1);
               byte commandCount = data[countPos];
               for (int c = 0; c < commandCount; c++) {
                  short commandPos = pos;
                  pos++;
                  // skip the command's arguments
                  switch (data[commandPos]) {
                     case 11:
                        pos += 4;
                        break;
                     case 12:
                        pos += 4;
                        break;
                     case 13:
                        pos += 5;
                        break;
                     case 21:
                        pos += 4;
                        break;
                     case 22:
                        pos++;
                        break;
                     case 23:
                        pos += 4;
                        break;
                     case 24:
                        pos += 4;
                        break;
                     case 31:
                        pos += 4;
                        break;
                     case 32:
                        pos += 2;
                        break;
                     case 34:
                        pos += 4;
                        break;
                     case 35:
                        pos += 6;
                        break;
                     case 36:
                        pos += 8;
                        break;
                     case 37:
                        pos += 2;
                        break;
                     case 38:
                        pos += 4;
                        break;
                     case 39:
                        pos += 6;
                        break;
                     case 41:
                        pos += 4;
                        break;
                     case 42:
                        pos++;
                        break;
                     case 43:
                        pos += 4;
                        break;
                     case 44:
                        pos += 4;
                        break;
                     case 50:
                        pos += 4;
                        break;
                     case 60:
                        pos += 6;
                        break;
                     case 61:
                        pos += 6;
                        break;
                     case 63:
                        pos += 8;
                        break;
                     case 64:
                        pos += 2;
                        break;
                     case 73:
                        pos += 2;
                        break;
                     default:
                        break;
                  }
               }
            }
            track++;
         }
      }
      // The sentinel entry makes trackOffsets[t + 1] the end of track t, including the last track.
      trackOffsets[trackCount] = pos;
   }

   private static void startTrack(int track, boolean loop) {
      new StringBuffer().append("Starting track ").append(track);
      stopTrack(track);
      trackActive[track] = true;
      trackFrame[track] = -1;
      trackPrevKey[track] = -1;
      trackEnd[track] = trackOffsets[track + 1];
      trackStepX[track] = 0;
      trackStepY[track] = 0;
      // The key list starts after the type and flags bytes, any actor id, and the 16-bit key
      // count.
      int pos = trackOffsets[track] + 2;
      switch (trackType[track]) {
         case 2: {
            short actorId = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
            pos += 2;
            GameObject actor = GameObject.findById(actorId);
            new StringBuffer().append("Getting actor = ").append(actorId);
            if (actor != null) {
               trackActors[track] = actor;
               // Only actor types 2, 3, 5 and 6 and character types get the start event. Other
               // actors are still attached to the track.
               if (actor.type != 3 && actor.type != 6 && actor.type != 5 && actor.type != 2
                     && !GameObject.isEnemyType(actor.type)) {
                  break;
               }
               actor.sendEvent(22, -1);
            }
            break;
         }
         case 3:
            pos += 2;
            break;
         default:
            break;
      }
      pos += 2;
      trackKeyOffset[track] = pos;
      if (loop) {
         trackFlags[track] |= 2;
         return;
      }
      trackFlags[track] &= ~2;
   }

   private static void stopTrack(int track) {
      trackActive[track] = false;
      GameObject actor;
      // A type-6 actor with params[29] == 1 does not get the stop event.
      if ((actor = trackActors[track]) != null && (actor.type != 6 || actor.params[29] != 1)) {
         actor.sendEvent(23, -1);
      }
      trackActors[track] = null;
   }

   private static boolean controlCinematic(int id, int command) {
      for (int i = 0; i < cinematicCount; i++) {
         if (cinematicIds[i] == id) {
            int first = 0;
            for (int j = 0; j < i; j++) {
               first += cinematicTrackCounts[j];
            }
            currentTrackStart = first;
            currentTrackCount = cinematicTrackCounts[i];
            for (int j = 0; j < currentTrackCount; j++) {
               switch (command) {
                  case 0:
                     stopTrack(currentTrackStart + j);
                     break;
                  case 1:
                     trackActive[currentTrackStart + j] = false;
                     break;
                  case 2:
                     trackActive[currentTrackStart + j] = true;
                     break;
                  default:
                     break;
               }
            }
            new StringBuffer().append("Stop Cinematic Track ").append(i);
            return true;
         }
      }
      return false;
   }

   private static boolean stopCinematicLooping(int id) {
      for (int i = 0; i < cinematicCount; i++) {
         if (cinematicIds[i] == id) {
            int first = 0;
            for (int j = 0; j < i; j++) {
               first += cinematicTrackCounts[j];
            }
            for (int j = 0; j < cinematicTrackCounts[i]; j++) {
               trackFlags[first + j] &= ~2;
            }
            return true;
         }
      }
      return false;
   }

   static boolean startCinematic(int id, boolean skippable) {
      if (skipFirstCinematic && level != 0) {
         skipFirstCinematic = false;
      }
      cinematicSkippable = skippable;
      if (skippable) {
         GameObject.recoverTimer = 200;
         setMenuKeys(5, -2, false);
      }
      for (int i = 0; i < cinematicCount; i++) {
         if (cinematicIds[i] == id) {
            new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(id);
            startCinematicIndex(i);
            return true;
         }
      }
      new StringBuffer().append("Fail to Start Cinematic  : ").append(id);
      return false;
   }

   private static void startCinematicIndex(int index) {
      for (GameObject actor = GameObject.objectLists[1]; actor != null; actor = actor.nextObject) {
         actor.talkTextId = -1;
      }
      setPlayState(2);
      // Cinematics can nest. The end state counts cinematicDepth down and hands control back only
      // when it reaches 0.
      cinematicDepth++;
      new StringBuffer().append("Set Game State to Cinematic ").append(cinematicDepth);
      if (playerActor != null) {
         playerActor.disabled = true;
      }
      int first = 0;
      for (int i = 0; i < index; i++) {
         first += cinematicTrackCounts[i];
      }
      currentTrackStart = first;
      currentTrackCount = cinematicTrackCounts[index];
      for (int i = 0; i < currentTrackCount; i++) {
         startTrack(currentTrackStart + i, false);
      }
   }

   private static void startBackgroundCinematic(int id, boolean loop) {
      new StringBuffer().append("_nCinematicsCount = ").append(cinematicCount);
      for (int i = 0; i < cinematicCount; i++) {
         if (cinematicIds[i] == id) {
            new StringBuffer().append("StartBackGroundCinematicID ").append(id);
            startBackgroundCinematicIndex(i, loop);
            return;
         }
      }
   }

   private static void startBackgroundCinematicIndex(int index, boolean loop) {
      int first = 0;
      for (int i = 0; i < index; i++) {
         first += cinematicTrackCounts[i];
      }
      new StringBuffer().append("Num of tracks in : ").append(index).append(" = ").append(cinematicTrackCounts[index]);
      for (int i = 0; i < cinematicTrackCounts[index]; i++) {
         startTrack(first + i, loop);
      }
   }

   private static void endCinematic() {
      playerActor.sendEvent(23, -1);
      for (int i = 0; i < currentTrackCount; i++) {
         stopTrack(currentTrackStart + i);
      }
      setPlayState(3);
   }

   // Advances one track by a frame; returns true when the track has no keys left.
   private static boolean updateTrack(int track) {
      if (trackKeyOffset[track] == -1) {
         return true;
      }
      trackFrame[track]++;
      short keyTime = (short) ((cinematicData[trackKeyOffset[track] + 1] & 0xff) << 8 | cinematicData[trackKeyOffset[track]] & 0xff);
      // Key times are absolute frame numbers from the track start. trackFrame starts at -1, so a
      // key at time 0 fires on the first update.
      if (trackFrame[track] == keyTime) {
         int pos = trackKeyOffset[track] + 2;
         int commandCount = cinematicData[pos++] & 0xff;
         for (int i = 0; i < commandCount; i++) {
            switch (cinematicData[pos++] & 0xff) {
               case 11: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  TileMap.setCamera(first, second);
                  camera.posX = TileMap.cameraX() << 8;
                  camera.posY = TileMap.cameraY() << 8;
                  GameObject.refreshView();
                  cameraMovedByCinematic = true;
                  break;
               }
               case 21: {
                  new StringBuffer().append("Object Track Index ").append(track);
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  new StringBuffer().append("Object SetPos ").append(track).append(", ").append(first).append(", ")
                        .append(second);
                  trackActors[track].posX = first << 8;
                  trackActors[track].posY = second << 8;
                  break;
               }
               case 22: {
                  int anim = cinematicData[pos++] & 0xff;
                  trackActors[track].animation.setSequence(anim, -1);
                  break;
               }
               case 23: {
                  int flags = (cinematicData[pos + 3] & 0xff) << 24 | (cinematicData[pos + 2] & 0xff) << 16
                        | (cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff;
                  pos += 4;
                  // The flag bits 0x800000 and 0x20000000 are mirrored into the hidden and
                  // animPaused fields. The full word replaces the actor's flags.
                  new StringBuffer().append("Sprite ").append(trackActors[track].animKind).append(" mmap ")
                        .append(trackActors[track].frame).append(" Object AddFlags ").append(flags);
                  if ((flags & 0x800000) != 0) {
                     trackActors[track].inactive = true;
                  }
                  if ((flags & 0x20000000) != 0) {
                     new StringBuffer().append("Stop the Object Anim at Index = ").append(track);
                     trackActors[track].animationPaused = true;
                  }
                  trackActors[track].flags = flags;
                  break;
               }
               case 24: {
                  int flags = (cinematicData[pos + 3] & 0xff) << 24 | (cinematicData[pos + 2] & 0xff) << 16
                        | (cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff;
                  pos += 4;
                  new StringBuffer().append("Sprite ").append(trackActors[track].animKind).append(" mmap ")
                        .append(trackActors[track].frame).append(" Object RemoveFlags ").append(flags);
                  if ((flags & 0x800000) != 0) {
                     trackActors[track].inactive = false;
                  }
                  if ((flags & 0x20000000) != 0) {
                     new StringBuffer().append("Resume the Object Anim  at Index = ").append(track);
                     trackActors[track].animationPaused = false;
                  }
                  trackActors[track].flags &= ~flags;
                  break;
               }
               case 34: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  sendActorEvent(first, second, -1);
                  break;
               }
               case 35: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short third = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  sendActorEvent(first, second, third);
                  break;
               }
               case 36: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short third = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  // The fourth 16-bit argument of command 36 is skipped and unused.
                  pos += 2;
                  sendActorEvent(first, second, third);
                  break;
               }
               case 37: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  executeCommand(first, -1, -1, -1);
                  break;
               }
               case 38: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  executeCommand(first, second, -1, -1);
                  break;
               }
               case 39: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short third = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  executeCommand(first, second, third, -1);
                  break;
               }
               case 50: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  new StringBuffer().append("START CINEMATIC CCMD CALL  ").append(first).append("   ").append(second);
                  new StringBuffer().append("Starting ").append(second);
                  executeCommand(100, first, second, -1);
                  break;
               }
               case 60: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short third = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  executeCommand(111, first, second, third);
                  break;
               }
               case 61: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short second = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  short third = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  executeCommand(112, first, second, third);
                  break;
               }
               case 73: {
                  short first = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
                  pos += 2;
                  executeCommand(135, first, -1, -1);
                  break;
               }
               // Commands not run here still have their arguments skipped, as the loader does.
               case 12:
               case 31:
               case 41:
               case 43:
               case 44:
                  pos += 4;
                  break;
               case 13:
                  pos += 5;
                  break;
               case 32:
               case 64:
                  pos += 2;
                  break;
               case 42:
                  pos++;
                  break;
               case 63:
                  pos += 8;
                  break;
               default:
                  break;
            }
         }
         trackStepX[track] = 0;
         trackStepY[track] = 0;
         trackPrevKey[track] = trackKeyOffset[track];
         // When the key's commands reach the end of the track, the key offset is set to -1, so
         // later calls report the track finished.
         if (pos >= trackEnd[track]) {
            trackKeyOffset[track] = -1;
         } else {
            trackKeyOffset[track] = pos;
            int frame = trackFrame[track];
            short nextTime = (short) ((cinematicData[pos + 1] & 0xff) << 8 | cinematicData[pos] & 0xff);
            // interpolate towards the next key's position
            switch (trackType[track]) {
               case 1:
                  // The data is peeked at offset 3 because the next key's first command byte
                  // follows its 2-byte time and 1-byte command count.
                  if (cinematicData[pos + 3] == 11) {
                     short targetX = (short) ((cinematicData[pos + 4 + 1] & 0xff) << 8 | cinematicData[pos + 4] & 0xff);
                     short targetY = (short) ((cinematicData[pos + 6 + 1] & 0xff) << 8 | cinematicData[pos + 6] & 0xff);
                     // The step per frame is the remaining distance divided by the frames left
                     // until the next key, in 8.8 fixed point. For example, 100 px over 10 frames
                     // gives 2560 (10 px) per frame.
                     trackStepX[track] = fixedDiv(targetX - TileMap.cameraX() << 8, nextTime - frame << 8);
                     trackStepY[track] = fixedDiv(targetY - TileMap.cameraY() << 8, nextTime - frame << 8);
                     break;
                  }
                  if (cinematicData[pos + 3] == 12) {
                     // Command 12 targets the view centre, so half the view size is taken off to
                     // get the camera's top-left corner.
                     int targetX = (short) ((cinematicData[pos + 4 + 1] & 0xff) << 8 | cinematicData[pos + 4] & 0xff) - viewWidth / 2;
                     int targetY = (short) ((cinematicData[pos + 6 + 1] & 0xff) << 8 | cinematicData[pos + 6] & 0xff) - viewHeight / 2;
                     trackStepX[track] = fixedDiv(targetX - TileMap.cameraX() << 8, nextTime - frame << 8);
                     trackStepY[track] = fixedDiv(targetY - TileMap.cameraY() << 8, nextTime - frame << 8);
                  }
                  break;
               case 2:
                  if (cinematicData[pos + 3] == 21) {
                     short targetX = (short) ((cinematicData[pos + 4 + 1] & 0xff) << 8 | cinematicData[pos + 4] & 0xff);
                     short targetY = (short) ((cinematicData[pos + 6 + 1] & 0xff) << 8 | cinematicData[pos + 6] & 0xff);
                     trackStepX[track] = fixedDiv((targetX << 8) - trackActors[track].posX, nextTime - frame << 8);
                     trackStepY[track] = fixedDiv((targetY << 8) - trackActors[track].posY, nextTime - frame << 8);
                  }
                  break;
               default:
                  break;
            }
         }
      } else if ((trackFlags[track] & 1) != 0) {
         switch (trackType[track]) {
            case 1:
               camera.posX = (TileMap.cameraX() << 8) + trackStepX[track];
               camera.posY = (TileMap.cameraY() << 8) + trackStepY[track];
               TileMap.setCamera(fixedToPixel(camera.posX), fixedToPixel(camera.posY));
               camera.posX = TileMap.cameraX() << 8;
               camera.posY = TileMap.cameraY() << 8;
               GameObject.refreshView();
               cameraMovedByCinematic = true;
               break;
            case 2:
               trackActors[track].posX += trackStepX[track];
               trackActors[track].posY += trackStepY[track];
               trackActors[track].updateScreenPos();
               break;
            default:
               break;
         }
      }
      return false;
   }

   private static boolean updateCinematic() {
      boolean finished = true;
      cameraMovedByCinematic = false;
      for (int i = 0; i < currentTrackCount; i++) {
         finished &= updateTrack(currentTrackStart + i);
      }
      if (!cameraMovedByCinematic) {
         GameObject.refreshView();
      }
      return finished;
   }

   private static void updateBackgroundCinematics() {
      for (int i = 0; i < trackCount; i++) {
         // Tracks of the foreground cinematic are left out here, so updateCinematic does not step
         // them twice in one tick.
         if (trackActive[i] && (i < currentTrackStart || i >= currentTrackStart + currentTrackCount) && updateTrack(i)) {
            // Flag bit 1 means loop: a finished track restarts from its beginning.
            if ((trackFlags[i] & 2) != 0) {
               startTrack(i, true);
            } else {
               stopTrack(i);
               new StringBuffer().append("Background Cinematic ").append(i).append(" Stopped");
            }
         }
      }
   }

   static void executeCommand(int command, int param1, int param2, int param3) {
      while (true) {
         if (playerActor != null) {
            playerActor.resetCounter();
         }
         switch (command) {
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
               sendActorEvent(param1, command, -1);
               break;
            case 100:
               // Two level and cinematic pairs skip the random music track. randomRange(3, 7)
               // picks one of tracks 3-6.
               if ((level != 3 || param2 != 29) && (level != 5 || param2 != 28)) {
                  playMusic(randomRange(3, 7));
               }
               showDirectionArrow = false;
               if (param1 == 0) {
                  new StringBuffer().append("Start a Regular Cinematic form with cinematic Id = ").append(param2);
                  startCinematic(param2, false);
                  return;
               }
               if (param1 == 1) {
                  new StringBuffer().append("Start a play once Background Cinematic form with cinematic Id = ")
                        .append(param2);
                  startBackgroundCinematic(param2, false);
                  return;
               }
               if (param1 == 2) {
                  new StringBuffer().append("Start a loop Background Cinematic form with cinematic Id = ")
                        .append(param2);
                  startBackgroundCinematic(param2, true);
                  return;
               }
               // param1 >= 1000 marks a skippable cinematic. param1 % 1000 is the cinematic to
               // jump to when the player skips.
               if (param1 >= 1000) {
                  new StringBuffer().append("Start a Regular Skippable Cinematic form with cinematic Id = ")
                        .append(param2);
                  skipCinematicId = param1 % 1000;
                  startCinematic(param2, true);
                  return;
               }
               break;
            case 101:
               new StringBuffer().append("Hey Stop Cinematic ID ").append(param1).append(" cmd ").append(param2);
               controlCinematic(param1, param2);
               return;
            case 102:
               new StringBuffer().append("Stop Cinematic when its finished running ID ").append(param1);
               stopCinematicLooping(param1);
               return;
            case 111:
               if (param2 > 0) {
                  if (GameObject.findById(param2) == null) {
                     return;
                  }
                  if (param3 == 0) {
                     for (GameObject other = GameObject.objectLists[1]; other != null; other = other.nextObject) {
                        other.talkTextId = -1;
                     }
                  }
                  GameObject speaker;
                  (speaker = GameObject.findById(param2)).talkTextId = 130 + param1 % 1000;
                  dialogActorId = speaker.id;
                  BitmapFont.paginate(BitmapFont.pagedText = getString(speaker.talkTextId), 124, 30);
                  dialogPage = 0;
               }
               setPlayState(1);
               return;
            case 114:
               finishedLevel = param1;
               levelEndParam = param2;
               setGameMode(28);
               return;
            case 116:
               playMusic(param1);
               return;
            case 120: {
               new StringBuffer().append("Remove battlezone ").append(battleZone);
               GameObject zone;
               if ((zone = GameObject.findInList(battleZone, 4)) != null) {
                  // 65535 is tested along with -1 because the params come from unsigned 16-bit
                  // level data.
                  if (zone.params[0] != -1 && zone.params[0] != 65535) {
                     executeCommand(100, zone.params[1], zone.params[0], -1);
                  }
                  zone.unlink();
               }
               battleZone = -1;
               GameObject.pathTimer = 0;
               return;
            }
            case 127:
               if (param1 >= 0 && param1 <= 9) {
                  qteActive = true;
                  qteSucceeded = false;
                  qteKey = param1;
                  playerActor.disabled = true;
                  if (param2 == 1) {
                     qteHoldTime = 250;
                     return;
                  }
                  qteHoldTime = 0;
                  return;
               }
               return;
            case 128:
               playerActor.disabled = false;
               qteActive = false;
               if (playState == 2) {
                  endCinematic();
                  skipCinematic();
               }
               if (qteSucceeded) {
                  executeCommand(100, 0, param1, -1);
                  qteSucceeded = false;
                  return;
               }
               // on failure play the default cinematic instead
               param1 = 0;
               command = 100;
               continue;
            case 139:
               if (param1 == 0 && scrollRight || !scrollRight && param1 == 1) {
                  return;
               }
               if (param1 == 0) {
                  playerActor.facing = 1;
                  scrollRight = true;
               } else if (param1 == 1) {
                  playerActor.facing = 0;
                  scrollRight = false;
               }
               cameraLeft = 0;
               // The right limit is the map width in 8-pixel tiles, converted to 8.8 fixed point.
               cameraRight = TileMap.getMapWidth() << 3 << 8;
               return;
            case 153:
               if (replayMode) {
                  // A checkpoint is written only when it is not behind the one already saved.
                  // Replay and story progress have separate slots.
                  if (saveData[15] < level + 1) {
                     return;
                  }
               } else if (saveData[6] < level + 1) {
                  break;
               }
               stopMusic();
               if (replayMode) {
                  saveData[15] = level;
                  saveData[22] = scrollRight ? 1 : 0;
                  saveData[17] = camera.posX;
                  saveData[18] = camera.posY;
                  saveData[19] = GameObject.moveX;
                  saveData[20] = GameObject.moveY;
               } else {
                  saveData[6] = level;
                  saveData[13] = scrollRight ? 1 : 0;
                  saveData[8] = camera.posX;
                  saveData[9] = camera.posY;
                  saveData[10] = GameObject.moveX;
                  saveData[11] = GameObject.moveY;
               }
               saveGame();
               saveMessageTime = System.currentTimeMillis();
               saveMessage = getString(105);
               return;
            default:
               break;
         }
         return;
      }
   }

   private static void returnToMainMenu() {
      savedLives = lives;
      saveGame();
      savedMenuIndex[0] = 0;
      loadType = 2;
      pendingState = 7;
      setGameMode(4);
   }

   private static void skipCinematic() {
      camera.sendEvent(23, -1);
      setMenuKeys(-1, -2, false);
      playerActor.setState(0);
      setPlayState(0);
      playerActor.disabled = false;
      playerActor.animationPaused = false;
   }

   static void sendActorEvent(int actorId, int event, int param) {
      GameObject actor;
      if ((actor = GameObject.findById(actorId)) != null) {
         actor.sendEvent(event, param);
      }
   }

   private static void drawBar(int x, int y, int max, int value) {
      // Bars wider than 100 px are scaled to 100. For example, max 300 and value 150 draw 50 of
      // 100.
      if (max > 100) {
         value = value * 100 / max;
         max = 100;
      }
      drawBar(x, y, max, value, 16762624);
   }

   private static void drawBar(int x, int y, int max, int value, int color) {
      fillRect(x, y, max, 4, 0);
      fillRect(x, y, value, 4, color);
   }

   private void drawGame() {
      setClip(0, 0, 128, 160);
      GameObject.drawAll();
      if ((playState == 0 || playState == 2 || playState == 1 || playState == 5) && state == 16
            && (dialogPage >= BitmapFont.pageCount || playState != 1)) {
         if (hudDirty) {
            drawHudFrame();
            hudRefresh = 3;
         }
         setClip(0, 0, 128, 160);
         if (hudDirty) {
            sprites[5].paintFrame(gfx, 14, 97, 19, 33);
         }
         if (hudRefresh > 0) {
            hudRefresh--;
            drawBar(26, 7, 60, playerActor.health);
            drawBar(26, 14, 60, playerActor.energy, 230);
            fillRect(106, 6, 20, 13, 7896192);
            BitmapFont.setFont(2);
            BitmapFont.drawString(gfx, new StringBuffer().append("x").append(lives).toString(), 105, 10, 20);
         }
         if (GameObject.lastHit != null && GameObject.lastHit.type != -1 && GameObject.lastHit.health > 0) {
            drawBar(18, 154, GameObject.lastHit.maxHealth, GameObject.lastHit.health);
         }
         if (hudDirty) {
            sprites[5].paintFrame(gfx, 3, 0, 0, 0);
         }
         if (hudFrames > 10) {
            hudDirty = false;
            hudFrames = 0;
         } else {
            hudFrames++;
         }
      }
      if (showDirectionArrow && battleZone == -1 && directionArrow != null) {
         int arrowX;
         if (scrollRight) {
            directionArrow.setSequence(1, -1);
            arrowX = 93;
         } else {
            directionArrow.setSequence(2, -1);
            arrowX = 35;
         }
         directionArrow.setPosition(arrowX, 70);
         directionArrow.draw();
      }
      if (dialogPage != -1 && dialogPage < BitmapFont.pageCount) {
         setClip(0, 0, 128, 160);
         gfx.setColor(0);
         fillRows(0, 0);
         fillRows(160, 0);
         gfx.setColor(2718927);
         fillRows(-1, 50);
         gfx.setColor(16777215);
         fillRows(0, 48);
         BitmapFont.setFont(3);
         BitmapFont.drawPageText(gfx, dialogPage, 64, 4);
         if ((System.currentTimeMillis() & 0x200L) != 0L) {
            BitmapFont.setFont(2);
            BitmapFont.drawString(gfx, getString(16), 64, 45, 33);
         }
      }
      if (saveMessage != null && (System.currentTimeMillis() & 0x100L) != 0L) {
         BitmapFont.setFont(2);
         BitmapFont.drawString(gfx, saveMessage, 64, 140, 3);
         if (System.currentTimeMillis() - saveMessageTime > 5000L) {
            saveMessage = null;
         }
      }
   }

   private static void setPlayState(int newState) {
      // Entering the end state (3) does not record a previous state, so after a cinematic
      // prevPlayState still points to the state before it.
      if (newState != 3 && playState != newState) {
         prevPlayState = playState;
      }
      switch (newState) {
         case 2:
            camera.sendEvent(22, -1);
            break;
         default:
            break;
      }
      playState = newState;
   }

   private static void updateCamera() {
      boolean heroGrounded = true;
      if (cameraTarget == null) {
         return;
      }
      int targetX = cameraTarget.posX - cameraCenterX;
      int targetY = cameraTarget.posY - cameraCenterY;
      if (cameraTarget == playerActor) {
         targetY -= cameraTarget.height;
         // Above 180 px of height while falling, the camera looks 120 px (30720) lower and takes a
         // second move step below to catch up.
         if (playerActor.height > 180 << 8 && playerActor.velocityBonus < 0) {
            targetY += 30720;
            heroGrounded = false;
         }
         GameObject enemy = null;
         for (GameObject candidate = GameObject.objectLists[1]; candidate != null; candidate = candidate.nextObject) {
            if (!candidate.inactive && !candidate.disabled && candidate.health > 0) {
               enemy = candidate;
               break;
            }
         }
         if (enemy != null) {
            // keep both the hero and the first active enemy in view
            if ((targetX = (cameraTarget.posX + enemy.posX >> 1) - cameraCenterX) + (128 << 8) - 5120 < cameraTarget.posX) {
               targetX = cameraTarget.posX - (128 << 8) + 5120;
            } else if (targetX + 5120 > cameraTarget.posX) {
               targetX = cameraTarget.posX - 5120;
            }
         }
      }
      if (battleZone != -1) {
         GameObject zone;
         if ((zone = GameObject.findById(battleZone)) != null) {
            if (targetX < zone.bounds[0]) {
               targetX = zone.bounds[0] - 2048;
            }
            if (targetX + (viewWidth << 8) > zone.bounds[2]) {
               targetX = zone.bounds[2] - (viewWidth << 8) + 2048;
            }
            if (targetY < zone.bounds[1]) {
               targetY = zone.bounds[1];
            }
            if (targetY + (viewHeight << 8) > zone.bounds[3]) {
               targetY = zone.bounds[3] - (viewHeight << 8) + 2048;
            }
         }
      } else if (scrollRight && targetX < cameraLeft) {
         targetX = cameraLeft - 2048;
      } else if (!scrollRight && targetX > cameraRight - (128 << 8)) {
         targetX = cameraRight - (128 << 8);
      }
      camera.moveToward(targetX, targetY, 225 << 8);
      for (GameObject wall = GameObject.objectLists[9]; wall != null; wall = wall.nextObject) {
         if (wall.bounds[0] < camera.posX + (128 << 8) && wall.bounds[2] > camera.posX && wall.bounds[1] < camera.posY + (160 << 8)
               && wall.bounds[3] > camera.posY) {
            // Walls wider than they are tall push the camera vertically, and the others push it
            // horizontally. Either way the camera is moved off the side it is nearer.
            if (wall.bounds[2] - wall.bounds[0] > wall.bounds[3] - wall.bounds[1]) {
               if (wall.bounds[1] < camera.posY + 20480) {
                  camera.posY = wall.bounds[3];
               } else {
                  camera.posY = wall.bounds[1] - (160 << 8);
               }
            } else if (wall.bounds[0] < camera.posX + 16384) {
               camera.posX = wall.bounds[2];
            } else {
               camera.posX = wall.bounds[0] - (128 << 8);
            }
         }
      }
      if (!heroGrounded) {
         camera.moveToward(targetX, targetY, 225 << 8);
      }
      // The 25 - 8 vertical offset leaves room for the HUD bar drawn at the top.
      TileMap.setCamera(fixedToPixel(camera.posX), fixedToPixel(camera.posY) + 25 - 8);
   }

   private void handlePromoState(int phase) {
      if (phase == 0) {
         stopMusic();
         setMenuKeys(2, 0, false);
         promoIndex = 0;
         try {
            if (!promoUrlsLoaded) {
               for (int i = 0; i < 3; i++) {
                  promoUrls[i] = GloftTR2M.instance
                        .getAppProperty(new StringBuffer().append("URL-").append(promoKeys[i]).toString());
               }
               promoUrls[3] = GloftTR2M.instance.getAppProperty("URL-OPERATOR");
               promoUrlsLoaded = true;
            }
         } catch (Exception e) {
            new StringBuffer().append("!!!CANNOT FIND IGP LINKS: ").append(e.toString());
         }
         repaintNeeded = true;
      }
      if (phase == 1) {
         int key;
         if ((key = releasedKey()) != -1) {
            if (key == 19) {
               pendingState = 7;
               transition = 4;
            } else if (key != 3 && key != 10) {
               if (key != 4 && key != 12) {
                  if (key == 18 || key == 5 || key == 11) {
                     new Thread(new IndexedUrlOpenTask()).start();
                  }
               } else if (++promoIndex >= 4) {
                  promoIndex = 0;
               }
            } else if (--promoIndex < 0) {
               promoIndex = 3;
            }
            repaintNeeded = true;
         }
         applyTransition();
      }
      if (phase == 2 && (repaintNeeded || fullRepaint)) {
         gfx.setColor(3557200);
         fillRows(0, 160);
         String title = getString(108 + (promoIndex << 1));
         String text = getString(109 + (promoIndex << 1));
         BitmapFont.setFont(2);
         BitmapFont.wrap(title, 124);
         BitmapFont.drawWrapped(gfx, title, 64, 5, 17);
         BitmapFont.setFont(0);
         BitmapFont.wrap(text, 124);
         BitmapFont.drawWrapped(gfx, text, 64, 85, 3);
         BitmapFont.drawString(gfx, new StringBuffer().append("< ").append(promoIndex + 1).append("/").append(4).append(" >").toString(), 64,
               145, 3);
         repaintNeeded = false;
      }
   }

   private void handleLoadingState(int phase) {
      if (phase == 0) {
         setMenuKeys(-1, -1, false);
         int type = loadType;
         loadingDone = false;
         loadingActive = true;
         loadingStep = 0;
         loadingMode = type;
         new StringBuffer().append("11111111111111111111111111111111111111111111111111111111111111 ").append(loadingMode);
         switch (loadingMode) {
            case 0:
               loadingStepCount = 7;
               break;
            case 1:
               images[0] = null;
               loadingStepCount = 19;
               break;
            case 2:
               loadingStepCount = 4;
               break;
            default:
               break;
         }
         loadingRedraw = true;
         stopMusic();
         loadingTipIndex = randomRange(0, loadingTips.length);
      }
      if (phase == 3) {
         loadType = 4;
         forceLoadingRedraw = false;
      }
      if (phase == 1) {
         loadStep();
         if (loadingDone) {
            finishLoading();
            hudDirty = true;
            hudFrames = 0;
         }
      }
      if (phase == 2 && (loadingRedraw || forceLoadingRedraw)) {
         setClip(0, 0, 128, 160);
         sprites[13].paintFrame(gfx, 5, 0, 0, 0);
         if (loadType == 1 || loadingMode == 1 || fullRepaint) {
            BitmapFont.setFont(0);
            BitmapFont.drawString(gfx, new StringBuffer().append(getString(98)).append(" ").append(level + 1).toString(), 64, 10, 3);
            String tip;
            BitmapFont.wrap(tip = getString(loadingTips[loadingTipIndex]), 124);
            BitmapFont.setFont(1);
            BitmapFont.drawWrapped(gfx, tip, 64, 88, 3);
            if (loadingActive && loadingDone && (System.currentTimeMillis() & 0x100L) != 0L) {
               BitmapFont.setFont(2);
               BitmapFont.drawString(gfx, getString(16), 64, 108, 17);
            }
         }
         // The bar slides in from the left. At step 9 of 18 it is drawn at x = -64, so half of it
         // shows.
         int barX = 128 * loadingStep / loadingStepCount;
         setClip(0, 0, 128, 160);
         sprites[13].paintFrame(gfx, 6, barX - 128, 148, 0);
         BitmapFont.setFont(0);
         String text;
         int width = BitmapFont.measureWidth(text = getString(14));
         for (int i = 0; i < loadingDots; i++) {
            text = new StringBuffer().append(text).append(".").toString();
         }
         if (++loadingDots > 3) {
            loadingDots = 0;
         }
         BitmapFont.drawString(gfx, text, 128 - width >> 1, 155, 6);
      }
   }

   private static void drawMainMenu(Graphics g) {
      int y = 27;
      g.drawImage(images[0], 0, -8, 0);
      fillRows(152, 8);
      if (mainMenuScroll > 0) {
         sprites[13].paintFrame(g, 8, 64, 18, 0);
      }
      // Without an operator link, only four rows are drawn.
      for (int i = mainMenuScroll; i < mainMenuScroll + 5 - (operatorUrl != null && !operatorUrl.equals("0") ? 0 : 1); i++) {
         String text = getString(mainMenus[saveData[5]][i]);
         if (i == mainMenuIndex) {
            sprites[13].paintFrame(g, 1, 0, y - 9, 0);
         } else {
            sprites[13].paintFrame(g, 2, 0, y - 9, 0);
         }
         if (mainMenus[saveData[5]][i] == 35) {
            BitmapFont.setFont(2);
         } else {
            BitmapFont.setFont(1);
         }
         if (i == mainMenuIndex) {
            BitmapFont.setFont(0);
         }
         BitmapFont.drawString(g, text, 64, y - 2, 3);
         y += 15;
      }
      if (mainMenuScroll + 5 < mainMenus[saveData[5]].length) {
         sprites[13].paintFrame(g, 9, 64, y - 9 + 2, 0);
      }
   }

   private static void handleLevelSelectState(int phase) {
      if (phase == 0) {
         initMenu(6, levelSelectItems, 1);
         for (int i = 0; i < levelSelectItems.length; i++) {
            if (i > saveData[0]) {
               disableMenuItem(levelSelectItems[i], false);
            }
         }
         setMenuKeys(2, 0, false);
         repaintNeeded = true;
      }
      if (phase == 3) {
         savedMenuIndex[6] = menuIndex;
      }
      if (phase == 1) {
         int key;
         if ((key = releasedKey()) != -1) {
            int maxLevel = saveData[0];
            if (key != 1 && key != 8) {
               if (key != 2 && key != 14) {
                  if (key != 18 && key != 5 && key != 11) {
                     if (key == 19) {
                        playMusic(13);
                        transition = 4;
                        pendingState = 7;
                     }
                  } else {
                     level = selectedLevel;
                     saveData[15] = 6;
                     saveData[16] = 0;
                     saveGame();
                     pendingState = 16;
                     loadType = 1;
                     setGameMode(5);
                  }
               } else if (++selectedLevel > maxLevel) {
                  selectedLevel = 0;
               }
            } else if (--selectedLevel < 0) {
               selectedLevel = maxLevel;
            }
            repaintNeeded = true;
         }
         applyTransition();
      }
      if (phase == 2 && (repaintNeeded || fullRepaint)) {
         if (!dialogVisible) {
            gfx.drawImage(images[0], 0, -8, 0);
            fillRows(152, 8);
            BitmapFont.setFont(0);
            int y = 25;
            for (int i = 0; i < 5; i++) {
               String text = getString(i + 54);
               if (i == selectedLevel) {
                  BitmapFont.setFont(0);
                  sprites[13].paintFrame(gfx, 1, 0, y - 9, 0);
               } else {
                  if (i > saveData[0]) {
                     BitmapFont.setFont(5);
                  } else {
                     BitmapFont.setFont(1);
                  }
                  sprites[13].paintFrame(gfx, 2, 0, y - 9, 0);
               }
               BitmapFont.drawString(gfx, text, 64, y - 2, 3);
               y += 18;
            }
            setClip(0, 0, 128, 160);
         }
         repaintNeeded = false;
      }
   }

   private static void drawOptionsMenu(Graphics g) {
      int y = 24;
      g.drawImage(images[0], 0, -8, 0);
      fillRows(152, 8);
      BitmapFont.setFont(0);
      int count = mainMenus[saveData[5]][0] == 47 ? optionItems.length : optionItems.length - 1;
      for (int i = 0; i < count; i++) {
         String text = getString(optionItems[i]);
         if (optionItems[i] == 95) {
            text = new StringBuffer().append(text).append(" ").append(musicEnabled ? getString(6) : getString(7)).toString();
         }
         if (optionItems[i] == 96) {
            text = new StringBuffer().append(text).append(" ").append(soundEnabled ? getString(6) : getString(7)).toString();
         }
         if (i == optionsIndex) {
            BitmapFont.setFont(0);
            sprites[13].paintFrame(g, 1, 0, y - 9, 0);
         } else {
            BitmapFont.setFont(1);
            sprites[13].paintFrame(g, 2, 0, y - 9, 0);
         }
         BitmapFont.drawString(g, text, 64, y - 2, 3);
         y += 18;
      }
   }

   private static void drawPauseOptions(Graphics g) {
      int y = 60;
      sprites[13].paintFrame(g, 4, 0, 0, 0);
      BitmapFont.setFont(0);
      BitmapFont.drawString(g, getString(27), 64, 10, 3);
      int count = optionItems.length - 2;
      for (int i = 0; i < count; i++) {
         String text = getString(optionItems[i]);
         if (optionItems[i] == 95) {
            text = new StringBuffer().append(text).append(" ").append(musicEnabled ? getString(6) : getString(7)).toString();
         }
         if (optionItems[i] == 96) {
            text = new StringBuffer().append(text).append(" ").append(soundEnabled ? getString(6) : getString(7)).toString();
         }
         if (i == pauseOptionsIndex) {
            BitmapFont.setFont(0);
            sprites[13].paintFrame(g, 1, 0, y - 9, 0);
         } else {
            BitmapFont.setFont(1);
            sprites[13].paintFrame(g, 2, 0, y - 9, 0);
         }
         BitmapFont.drawString(g, text, 64, y - 2, 3);
         y += 18;
      }
   }

   private static void drawPauseMenu(Graphics g) {
      int y = 55;
      sprites[13].paintFrame(g, 4, 0, 0, 0);
      BitmapFont.setFont(0);
      BitmapFont.drawString(g, getString(45), 64, 10, 3);
      if (pauseScroll > 0) {
         sprites[13].paintFrame(g, 8, 64, 46, 0);
      }
      for (int i = pauseScroll; i < pauseScroll + 5 && i < pauseMenus[pauseMenuType].length; i++) {
         String text = getString(pauseMenus[pauseMenuType][i]);
         if (pauseMenus[pauseMenuType][i] == 95) {
            text = new StringBuffer().append(text).append(musicEnabled ? getString(6) : getString(7)).toString();
         }
         if (pauseMenus[pauseMenuType][i] == 96) {
            text = new StringBuffer().append(text).append(soundEnabled ? getString(6) : getString(7)).toString();
         }
         if (i == pauseIndex) {
            BitmapFont.setFont(0);
            sprites[13].paintFrame(g, 1, 0, y - 9, 0);
         } else {
            BitmapFont.setFont(1);
            sprites[13].paintFrame(g, 2, 0, y - 9, 0);
         }
         BitmapFont.drawString(g, text, 64, y - 2, 3);
         y += 18;
      }
      if (pauseScroll + 5 < pauseMenus[pauseMenuType].length) {
         sprites[13].paintFrame(g, 9, 64, y - 9, 0);
      }
   }

   private static void resetProgress() {
      saveData[15] = 6;
      saveData[17] = 0;
      saveData[18] = 0;
      saveData[19] = 0;
      saveData[20] = 0;
      saveData[16] = 0;
      saveData[6] = 6;
      saveData[8] = 0;
      saveData[9] = 0;
      saveData[10] = 0;
      saveData[11] = 0;
      saveData[7] = 0;
   }

   private void handleHelpState(int phase) {
      if (phase == 0) {
         setMenuKeys(2, -1, false);
         repaintNeeded = true;
         helpPage = 0;
      }
      if (phase == 1) {
         updateMenuNavigation();
         int key;
         if ((key = releasedKey()) == 19) {
            playMusic(13);
            if (helpFromMainMenu) {
               pendingState = 9;
            } else {
               pendingState = 10;
            }
            transition = 4;
         } else if (key != 3 && key != 10) {
            if (key == 4 || key == 12) {
               repaintNeeded = true;
               // Paging wraps both ways. Adding count - 1 keeps the modulo positive when going
               // back.
               helpPage = (helpPage + 1) % (showingHowToPlay ? 6 : aboutPageCount);
            }
         } else {
            repaintNeeded = true;
            helpPage = (helpPage + ((showingHowToPlay ? 6 : aboutPageCount) - 1)) % (showingHowToPlay ? 6 : aboutPageCount);
         }
         applyTransition();
      }
      if (phase == 2 && (repaintNeeded || fullRepaint)) {
         sprites[13].paintFrame(gfx, 4, 0, 0, 0);
         if (!dialogVisible) {
            BitmapFont.setFont(0);
            BitmapFont.drawString(gfx, getString(showingHowToPlay ? 28 : 29), screenWidth >> 1, 10, 3);
            if (showingHowToPlay) {
               String title = getString(77 + (helpPage << 1));
               BitmapFont.setFont(2);
               BitmapFont.wrap(title, 124);
               BitmapFont.drawWrapped(gfx, title, 64, 36, 3);
            }
            String text = getString(showingHowToPlay ? 78 + (helpPage << 1) : 89 + helpPage);
            if (!showingHowToPlay && helpPage == 0) {
               // put the real version number in place of the "0.0.0" placeholder
               String version = midlet.getAppProperty("MIDlet-Version");
               int index;
               if ((index = text.indexOf("0.0.0")) != -1) {
                  StringBuffer buffer = new StringBuffer(text);
                  // The version text overwrites the placeholder in place. A version longer than
                  // the remaining text would run past the buffer.
                  for (int i = index; i < index + version.length(); i++) {
                     buffer.setCharAt(i, version.charAt(i - index));
                  }
                  text = buffer.toString();
               }
            }
            BitmapFont.setFont(1);
            BitmapFont.drawString(gfx,
                  new StringBuffer().append("<0").append(helpPage + 1).append("/0").append(showingHowToPlay ? 6 : aboutPageCount).append(">")
                  .toString(), 63, 159, 33);
            BitmapFont.wrap(text, 126);
            if (showingHowToPlay) {
               BitmapFont.drawWrapped(gfx, text, 65, 92, 3);
            } else {
               int lineHeight = BitmapFont.getTotalHeight();
               BitmapFont.drawWrapped(gfx, text, 64, (160 - lineHeight >> 1) + 5, 17);
            }
            setClip(0, 0, screenWidth, screenHeight);
         }
         repaintNeeded = false;
      }
   }

   private void handleAboutState(int phase) {
      if (phase == 0) {
         if (returnToOperatorScreen) {
            setMenuKeys(5, -1, false);
         } else {
            setMenuKeys(2, -1, false);
         }
         repaintNeeded = true;
         aboutPage = 0;
         BitmapFont.pagedText = getString(89);
         String version = midlet.getAppProperty("MIDlet-Version");
         int index;
         if ((index = BitmapFont.pagedText.indexOf("0.0.0")) != -1) {
            StringBuffer buffer = new StringBuffer(BitmapFont.pagedText);
            for (int i = index; i < index + version.length(); i++) {
               buffer.setCharAt(i, version.charAt(i - index));
            }
            BitmapFont.pagedText = buffer.toString();
         }
         BitmapFont.paginate(BitmapFont.pagedText, 126, 120);
         aboutPageCount = BitmapFont.pageCount;
      }
      if (phase == 3) {
         BitmapFont.pagedText = null;
         BitmapFont.pageCount = 0;
      }
      if (phase == 1) {
         playMusic(0);
         updateMenuNavigation();
         int key;
         if ((key = releasedKey()) == 19) {
            playMusic(13);
            if (helpFromMainMenu) {
               if (prevState == 7) {
                  pendingState = 7;
               } else {
                  pendingState = 9;
               }
               if (operatorUrl != null && !operatorUrl.equals("0") && returnToOperatorScreen) {
                  returnToOperatorScreen = false;
                  pendingState = 31;
               }
            } else {
               pendingState = 12;
            }
            transition = 4;
         } else if (key != 3 && key != 10) {
            if (key == 4 || key == 12) {
               repaintNeeded = true;
               aboutPage = (aboutPage + 1) % aboutPageCount;
            }
         } else {
            repaintNeeded = true;
            aboutPage = (aboutPage + aboutPageCount - 1) % aboutPageCount;
         }
         applyTransition();
      }
      if (phase == 2 && (repaintNeeded || fullRepaint)) {
         sprites[13].paintFrame(gfx, 4, 0, 0, 0);
         if (!dialogVisible) {
            BitmapFont.setFont(0);
            BitmapFont.drawString(gfx, getString(29), screenWidth >> 1, 10, 3);
            BitmapFont.setFont(1);
            BitmapFont.drawString(gfx, new StringBuffer().append("<").append(aboutPage + 1).append("/").append(aboutPageCount).append(">").toString(),
                  63, 159, 33);
            BitmapFont.drawPageLines(gfx, aboutPage, 65, 90, 3);
            setClip(0, 0, screenWidth, screenHeight);
         }
         repaintNeeded = false;
      }
   }

   private static void handleLevelEndState(int phase) {
      if (phase == 0) {
         playMusic(1);
         setMenuKeys(-1, -1, false);
         if (finishedLevel > saveData[0]) {
            // Finishing level 5 records 4 as the highest unlocked level, because the level list
            // ends there.
            saveData[0] = (byte) (finishedLevel == 5 ? finishedLevel - 1 : finishedLevel);
         }
         resetProgress();
         saveGame();
         levelScore = lives + killCount * 10;
         // Bonus for few retries: 60 for none, 30 for one, 20 for two.
         if (retryCount <= 2) {
            if (retryCount == 2) {
               levelScore += 20;
            } else if (retryCount == 1) {
               levelScore += 30;
            } else if (retryCount == 0) {
               levelScore += 60;
            }
         }
         // Seconds, minutes and hours are all totals. The display takes % 60 of each.
         playHours = (playMinutes = (playSeconds = (levelStartTime = System.currentTimeMillis() - levelStartTime) / 1000L) / 60L) / 60L;
         resetPlayTimer = true;
      }
      if (phase == 3) {
         finishedLevel = -1;
         levelEndParam = -1;
         killCount = 0;
         retryCount = 0;
         levelStartTime = 0L;
         levelScore = 0;
         playMinutes = 0L;
         playSeconds = 0L;
         saveGame();
      }
      int key;
      if (phase == 1 && ((key = releasedKey()) == 5 || key == 11)) {
         if (finishedLevel == 5) {
            saveData[6] = 6;
            setGameMode(29);
         } else if (levelEndParam == -1 || replayMode) {
            level = finishedLevel;
            pendingState = 16;
            loadType = 3;
            setGameMode(5);
            savedLives = lives;
            saveGame();
         }
         if (finishedLevel == 0 && saveData[0] == 5) {
            returnToMainMenu();
         }
         saveGame();
      }
      if (phase == 2) {
         sprites[13].paintFrame(gfx, 4, 0, 0, 0);
         BitmapFont.setFont(0);
         BitmapFont.drawString(gfx, getString(70), 64, 10, 3);
         int y = 50;
         BitmapFont.setFont(1);
         for (int i = 0; i < 4; i++) {
            sprites[13].paintFrame(gfx, 2, 0, y - 9, 0);
            y += 18;
         }
         BitmapFont.drawString(gfx, getString(99), 2, 50, 6);
         BitmapFont.drawString(gfx, new StringBuffer().append("").append(killCount).toString(), 126, 50, 10);
         BitmapFont.drawString(gfx, getString(85), 2, 68, 6);
         BitmapFont.drawString(gfx, new StringBuffer().append("").append(lives).toString(), 126, 68, 10);
         BitmapFont.drawString(gfx, getString(100), 2, 86, 6);
         BitmapFont.drawString(gfx, new StringBuffer().append("").append(retryCount).toString(), 126, 86, 10);
         BitmapFont.drawString(gfx, getString(101), 2, 104, 6);
         String time = "";
         if (playHours > 0L) {
            if (playHours < 10L) {
               time = new StringBuffer().append(time).append("0").toString();
            }
            time = new StringBuffer().append(time).append("").append(playHours).append(":").toString();
         }
         if (playMinutes % 60L < 10L) {
            time = new StringBuffer().append(time).append("0").toString();
         }
         String withMinutes = new StringBuffer().append(time).append("").append(playMinutes % 60L).append(":").toString();
         if (playSeconds % 60L < 10L) {
            withMinutes = new StringBuffer().append(withMinutes).append("0").toString();
         }
         String fullTime = new StringBuffer().append(withMinutes).append("").append(playSeconds % 60L).toString();
         BitmapFont.drawString(gfx, fullTime, 126, 104, 10);
         BitmapFont.setFont(2);
         BitmapFont.drawString(gfx, getString(102), 2, 122, 6);
         BitmapFont.drawString(gfx, new StringBuffer().append("").append(levelScore).toString(), 126, 122, 10);
         if ((System.currentTimeMillis() & 0x100L) != 0L) {
            BitmapFont.setFont(2);
            String prompt;
            BitmapFont.wrap(prompt = getString(17), 126);
            BitmapFont.drawWrapped(gfx, prompt, 64, 150, 3);
         }
      }
   }

   GameCanvas(MIDlet midletObject, Display displayObject) {
      super();
      runState = -1;
      painting = true;
      midlet = midletObject;
      display = displayObject;
      ensureCurrent();
      gameActionMap = new Hashtable();
      (keyMap = new Hashtable()).put(new Integer(48), new Integer(6));
      keyMap.put(new Integer(49), new Integer(7));
      keyMap.put(new Integer(50), new Integer(1));
      keyMap.put(new Integer(51), new Integer(9));
      keyMap.put(new Integer(52), new Integer(3));
      keyMap.put(new Integer(53), new Integer(5));
      keyMap.put(new Integer(54), new Integer(4));
      keyMap.put(new Integer(55), new Integer(13));
      keyMap.put(new Integer(56), new Integer(2));
      keyMap.put(new Integer(57), new Integer(15));
      keyMap.put(new Integer(35), new Integer(17));
      keyMap.put(new Integer(42), new Integer(16));
      keyMap.put(new Integer(-6), new Integer(18));
      keyMap.put(new Integer(-7), new Integer(19));
      gameActionMap.put(new Integer(-5), new Integer(5));
      gameActionMap.put(new Integer(-1), new Integer(1));
      gameActionMap.put(new Integer(-2), new Integer(2));
      gameActionMap.put(new Integer(-3), new Integer(3));
      gameActionMap.put(new Integer(-4), new Integer(4));
      lastTickTime = System.currentTimeMillis();
      lastFrameTime = lastTickTime;
      mapKey(false, 50, 8);
      mapKey(false, 52, 10);
      mapKey(false, 54, 12);
      mapKey(false, 56, 14);
      mapKey(false, 53, 11);
      prevState = -1;
      nextState = -1;
      stateChangePending = false;
      stateInitPending = true;
      stateFrames = 0;
      stateTime = 0;
      state = 1;
      loadSounds();
   }

   protected final void start() {
      // If the loop is already running, a second start is ignored.
      if (runState >= 0) {
         return;
      }
      screenWidth = 128;
      screenHeight = 160;
      keyState = new byte[20];
      keyBuffer = new byte[20];
      long now = System.currentTimeMillis();
      if (random == null) {
         random = new Random(now);
      } else {
         random.setSeed(now);
      }
      runState = 0;
      display.callSerially(this);
   }

   protected static void pause() {
      if (!paused) {
         paused = true;
      }
   }

   protected final void resume() {
      if (paused) {
         long now;
         frameTime = now = System.currentTimeMillis();
         lastTickTime = now;
         lastFrameTime = now;
         paused = false;
         ensureCurrent();
         fullRepaint = true;
         if (!painting) {
            repaint();
         }
         clearKeys();
      }
   }

   public final void hideNotify() {
      pause();
   }

   public final void showNotify() {
      resume();
   }

   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
   }

   private void ensureCurrent() {
      if (display.getCurrent() != this) {
         display.setCurrent(this);
      }
      setFullScreenMode(true);
   }

   protected static final void stop() {
      runState = -1;
   }

   public final void run() {
      try {
         painting = false;
         if (runState >= 0) {
            if (!paused) {
               repaint();
               serviceRepaints();
               long now = System.currentTimeMillis();
               lastFrameTime = Math.min(lastFrameTime, now);
               // The sleep makes up the rest of the 66 ms frame budget, about 15 fps, and is never
               // shorter than 1 ms.
               Thread.sleep(Math.max(1L, frameDelay - (now - lastFrameTime)));
               lastFrameTime = System.currentTimeMillis();
            } else {
               lastFrameTime = Math.min(lastFrameTime, System.currentTimeMillis());
               Thread.sleep(1L);
            }
            // The next frame is queued through callSerially, not with a loop thread. Frames
            // therefore run on the UI event thread after the repaint has been serviced.
            display.callSerially(this);
            return;
         }
      } catch (Exception e) {
         runState = -1;
      }
      keyState = null;
      keyBuffer = null;
      System.gc();
      // It only gets here once runState is negative or a frame threw an exception.
      midlet.notifyDestroyed();
   }

   public final void paint(Graphics g) {
      if (!paused && !painting) {
         painting = true;
         // key counters: positive while held, negated on release, reset on the following frame
         for (int i = 0; i < 20; i++) {
            keyState[i] = keyBuffer[i];
            if (keyBuffer[i] != 0) {
               if (keyBuffer[i] < 0) {
                  keyBuffer[i] = 0;
               } else if (keyBuffer[i] < 126) {
                  keyBuffer[i]++;
                  if (i >= 18) {
                     keyBuffer[i] = (byte) -keyBuffer[i];
                  }
               }
            }
         }
         if (keyBlockTime > 0) {
            // Integer.MAX_VALUE blocks input indefinitely, because it is never counted down.
            if (keyBlockTime != Integer.MAX_VALUE) {
               keyBlockTime -= frameDelta;
            }
            clearKeys();
         }
         // The frame delta is clamped to 0..1000 ms, so a clock jump or a long stall cannot push
         // timers more than one second forward.
         if ((frameDelta = (int) ((frameTime = System.currentTimeMillis()) - lastTickTime)) < 0) {
            frameDelta = 0;
         }
         if (frameDelta > 1000) {
            frameDelta = 1000;
         }
         lastTickTime = frameTime;
         totalTime += frameDelta;
         frameCount++;
         try {
            gfx = g;
            // The enter phase runs at the start of the frame after the state switch, so the new
            // state's init sees a fresh stateFrames and stateTime.
            if (stateInitPending) {
               stateInitPending = false;
               stateFrames = 0;
               stateTime = 0;
               handleState(0);
            }
            // While a dialog is open, the state's update phase is skipped. Only its paint runs,
            // under the dialog.
            if (dialogVisible) {
               int key = releasedKey();
               if (fullRepaint) {
                  repaintNeeded = true;
                  dialogChoice = dialogDefaultChoice;
               }
               if (dialogType == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
                  // Any up/down key flips between the two choices, 0 and 1.
                  dialogChoice = (dialogChoice + 1) % 2;
                  repaintNeeded = true;
               }
               if (key == 18 || key == 5 || key == 11) {
                  playMusic(13);
                  transition = 3;
                  dialogAnswered = true;
                  if (dialogChoice == 0) {
                     suppressMenuPaint = false;
                     if (state != 3) {
                        rightSoftKey = 2;
                     }
                     if (state == 7) {
                        rightSoftKey = 31;
                     }
                  }
               }
               applyTransition();
               if (repaintNeeded) {
                  handleState(2);
                  repaintNeeded = false;
                  if (dialogVisible) {
                     Graphics dialogGraphics = gfx;
                     setClip(0, 0, 128, 160);
                     if (state == 22) {
                        sprites[13].paintFrame(dialogGraphics, 11, 0, 0, 0);
                     } else {
                        sprites[13].paintFrame(dialogGraphics, 3, 0, 0, 0);
                     }
                     BitmapFont.setFont(1);
                     if (dialogType == 0) {
                        BitmapFont.drawWrapped(dialogGraphics, dialogText, 64, 59, 3);
                     } else if (dialogType == 1) {
                        BitmapFont.drawWrapped(dialogGraphics, dialogText, 64, 64, 3);
                        int y = 59 + ((BitmapFont.getTotalHeight() >> 1) + 12);
                        sprites[13].paintFrame(dialogGraphics, 10, 0, y + (dialogChoice == 0 ? 18 : 0) - 6 + 3, 0);
                        BitmapFont.setFont(dialogChoice == 1 ? 0 : 1);
                        BitmapFont.drawString(dialogGraphics, getString(6), 64, y - 1, 1);
                        y += 18;
                        BitmapFont.setFont(dialogChoice == 0 ? 0 : 1);
                        BitmapFont.drawString(dialogGraphics, getString(7), 64, y - 1, 1);
                     }
                     Graphics keysGraphics = gfx;
                     int savedLeft = leftSoftKey;
                     boolean savedFlag = softKeyFlag;
                     if (dialogType == 1) {
                        setMenuKeys(-1, 0, true);
                     } else {
                        setMenuKeys(-1, 1, true);
                     }
                     drawSoftKeys(keysGraphics);
                     // The soft keys are drawn with dialog labels, then the previous left key and
                     // flag are restored. The right key is left at -1.
                     setMenuKeys(-1, savedLeft, savedFlag);
                  }
               }
            } else {
               handleState(1);
               if (!dialogVisible) {
                  handleState(2);
                  drawSoftKeys(gfx);
               }
            }
            // Leave, then the switch. Because this happens after update and paint, a state change
            // takes effect on the next frame.
            if (stateChangePending) {
               handleState(3);
               stateChangePending = false;
               stateInitPending = true;
               prevState = state;
               state = nextState;
               nextState = -1;
            }
            stateFrames++;
            stateTime += frameDelta;
         } catch (Exception e) {
            runState = -1;
         }
         fullRepaint = false;
         painting = false;
         return;
      }
   }

   protected final void keyPressed(int keyCode) {
      byte key = translateKey(keyCode);
      // Auto-repeat events from the platform are ignored while the key is still counted as held.
      if (keyBuffer[key] > 0) {
         return;
      }
      if (keyBuffer[key] < 0) {
         keyBuffer[key] = 0;
      }
      if (keyBuffer[key] < 126) {
         keyBuffer[key]++;
      }
   }

   protected final void keyReleased(int keyCode) {
      byte key = translateKey(keyCode);
      // A release is recorded by negating the hold count. paint then reports it through
      // releasedKey for exactly one frame.
      if (keyBuffer[key] > 0) {
         keyBuffer[key] = (byte) -keyBuffer[key];
      }
   }

   private static void mapKey(boolean flag, int keyCode, int key) {
      Integer code = new Integer(keyCode);
      if (keyMap.get(code) != null) {
         keyMap.remove(code);
      }
      keyMap.put(code, new Integer(key));
   }

   /**
    * Unknown key codes map to slot 0, so they count as a press of that slot.
    */
   private static byte translateKey(int keyCode) {
      Integer code = new Integer(keyCode);
      Integer mapped;
      if ((mapped = (Integer) keyMap.get(code)) != null) {
         return mapped.byteValue();
      }
      Integer action;
      if ((action = (Integer) gameActionMap.get(code)) != null) {
         return action.byteValue();
      }
      return 0;
   }

   private static void clearKeys() {
      if (keyState != null && keyBuffer != null) {
         for (int i = 0; i < 20; i++) {
            keyState[i] = 0;
            keyBuffer[i] = 0;
         }
      }
   }

   /**
    * Scans from the highest slot down, so when several keys are held the higher slot wins.
    */
   private static int heldKey() {
      int i = 20;
      while (--i >= 0) {
         if (keyState[i] > 0) {
            return i;
         }
      }
      return -1;
   }

   private static boolean isKeyHeld(int key) {
      if (keyState[key] > 0) {
         return true;
      }
      return false;
   }

   private static int releasedKey() {
      int i = 20;
      while (--i >= 0) {
         if (keyState[i] < 0) {
            return i;
         }
      }
      return -1;
   }

   public static boolean isKeyJustPressed(int key) {
      if (keyState[key] == 1) {
         return true;
      }
      return false;
   }

   private static boolean isKeyReleased(int key) {
      if (keyState[key] < 0) {
         return true;
      }
      return false;
   }

   static final int toFixed(int value) {
      return value << 8;
   }

   static final int fixedToPixel(int value) {
      // Rounds to the nearest whole number: 8.8 fixed point plus half, then shifted. For example,
      // 640 (2.5) becomes 3.
      return value + (fixedOne >> 1) >> 8;
   }

   static int randomRange(int min, int max) {
      if (max != min) {
         int value;
         if ((value = random.nextInt()) < 0) {
            value = -value;
         }
         // The result lies in [min, max), so max itself is never returned unless min == max. If
         // nextInt returns Integer.MIN_VALUE, negating it stays negative.
         return min + value % (max - min);
      }
      return max;
   }

   // Integer square root via lookup table, scaled by the input's magnitude.
   static int sqrt(int value) {
      // The table is indexed with about 8 significant bits, and the result is rescaled by half the
      // shift. For example, value 65536 uses sqrtTable[64] << 1.
      if (value >= 65536) {
         if (value >= 16777216) {
            if (value >= 268435456) {
               if (value >= 1073741824) {
                  return sqrtTable[value >> 24] << 8;
               }
               return sqrtTable[value >> 22] << 7;
            }
            if (value >= 67108864) {
               return sqrtTable[value >> 20] << 6;
            }
            return sqrtTable[value >> 18] << 5;
         }
         if (value >= 1048576) {
            if (value >= 4194304) {
               return sqrtTable[value >> 16] << 4;
            }
            return sqrtTable[value >> 14] << 3;
         }
         if (value >= 262144) {
            return sqrtTable[value >> 12] << 2;
         }
         return sqrtTable[value >> 10] << 1;
      }
      if (value >= 256) {
         if (value >= 4096) {
            if (value >= 16384) {
               return sqrtTable[value >> 8];
            }
            return sqrtTable[value >> 6] >> 1;
         }
         if (value >= 1024) {
            return sqrtTable[value >> 4] >> 2;
         }
         return sqrtTable[value >> 2] >> 3;
      }
      if (value >= 0) {
         return sqrtTable[value] >> 4;
      }
      return 0;
   }

   private static int fixedDiv(int dividend, int divisor) {
      // Fixed-point division with rounding: dividend*512/divisor + 1, then halved. A zero divisor
      // throws ArithmeticException.
      return (int) (((long) dividend << 8 << 1) / divisor + 1L) >> 1;
   }

   static final int abs(int value) {
      return Math.abs(value);
   }

   static final int max(int first, int second) {
      return Math.max(first, second);
   }

   static final int capAtSix(int value) {
      return Math.min(6, value);
   }

   // Pack header: total entry count, sub-file count, first entry of each sub-file.
   static void openPack(String name) {
      // Reopening the pack that is already open is a no-op. Callers can therefore call openPack
      // repeatedly without losing the stream position.
      if (packName != null && name.compareTo(packName) == 0) {
         return;
      }
      closePack();
      packName = name;
      packStream = openResource(name);
      packEntryCount = (short) readShort();
      subFileStarts = new short[subFileCount = (short) readShort()];
      for (int i = 0; i < subFileCount; i++) {
         subFileStarts[i] = (short) readShort();
      }
      currentSubFile = 0;
      readEntryOffsets();
   }

   private static InputStream openResource(String name) {
      return "".getClass().getResourceAsStream(name);
   }

   private static void readEntryOffsets() {
      int count;
      // The last sub-file runs to packEntryCount. The others end where the next sub-file starts.
      if (currentSubFile == subFileCount - 1) {
         count = packEntryCount - subFileStarts[currentSubFile];
      } else {
         count = subFileStarts[currentSubFile + 1] - subFileStarts[currentSubFile];
      }
      // count + 1 offsets are read, so entry i's size is offsets[i+1] - offsets[i].
      entryOffsets = new int[count + 1];
      for (int i = 0; i < count + 1; i++) {
         entryOffsets[i] = readByte() & 0xff | (readByte() & 0xff) << 8 | ((readByte() & 0xff) << 16 | (readByte() & 0xff) << 24);
      }
   }

   static void closePack() {
      if (packStream != null) {
         try {
            packStream.close();
         } catch (Exception e) {
         }
         packStream = null;
      }
      packPosition = 0;
      System.gc();
   }

   // Positions the stream at an entry and returns its payload size.
   private static int seekEntry(int index) {
      // Finds the last sub-file whose first entry is at or below index. The loop relies on
      // subFileStarts being ascending.
      int sub;
      for (sub = subFileCount - 1; sub >= 0 && subFileStarts[sub] > index; sub--) {
      }
      if (currentSubFile != sub) {
         currentSubFile = sub;
         closePack();
         if (currentSubFile == 0) {
            String name = packName;
            // packName is cleared first, so openPack does not take its same-name early return and
            // really reopens the base file.
            packName = null;
            openPack(name);
         } else {
            packStream = openResource(new StringBuffer().append(packName).append(".").append(currentSubFile).toString());
            readEntryOffsets();
         }
      } else if (packStream == null) {
         if (currentSubFile == 0) {
            String name = packName;
            packName = null;
            openPack(name);
         } else {
            packStream = openResource(new StringBuffer().append(packName).append(".").append(currentSubFile).toString());
         }
      }
      int local = index - subFileStarts[currentSubFile];
      int offset = entryOffsets[local];
      int size = entryOffsets[local + 1] - entryOffsets[local];
      // Streams only move forward. Seeking backwards closes and reopens the resource, then skips
      // from byte 0.
      if (packPosition != offset) {
         if (packPosition > offset) {
            closePack();
            if (currentSubFile == 0) {
               packStream = openResource(packName);
            } else {
               packStream = openResource(new StringBuffer().append(packName).append(".").append(currentSubFile).toString());
            }
         } else {
            // A forward seek skips only the gap between the current position and the target
            // offset.
            offset -= packPosition;
         }
         skipBytes(offset);
      }
      entryCompressed = false;
      if (size > 0) {
         // The first payload byte is a header. A value of 127 or more marks LZMA compression, and
         // it always takes one byte off the size.
         if ((entryHeader = readByte() & 0xff) >= 127) {
            entryHeader -= 127;
            entryCompressed = true;
         }
         size--;
      }
      return size;
   }

   // Compressed entries hold an LZMA stream: 5 property bytes, 8 size bytes, then range-coded data.
   static byte[] readEntry(int index) {
      int size = seekEntry(index);
      byte[] result = null;
      if (entryCompressed) {
         try {
            InputStream in = packStream;
            byte[] header = new byte[13];
            byte[] payload = new byte[size - 13];
            readStreamBytes(in, header, 0, 13);
            readStreamBytes(in, payload, 0, size - 13);
            int[] props = new int[5];
            for (int i = 0; i < 5; i++) {
               props[i] = header[i] & 0xff;
            }
            int outSize = 0;
            for (int i = 0; i < 4; i++) {
               outSize += (header[i + 5] & 0xff) << (i << 3);
            }
            int properties;
            // The properties byte packs three values as pb*45 + lp*9 + lc. For example, 93 gives
            // pb = 2, lp = 0 and lc = 3.
            int pb = (properties = props[0]) / 45;
            int rest;
            int lp = (rest = properties % 45) / 9;
            int lc = rest % 9;
            // 1846 is the offset of the first literal table. Each literal context adds a 768-entry
            // table. With lc = 3 and lp = 0 that is 1846 + 768*8 = 7990 probabilities.
            int probCount = 1846 + (768 << lc + lp);
            lzmaOutput = new byte[outSize];
            lzmaProbs = new short[probCount];
            int lzmaState = 0;
            int afterMatch = 0;
            int prevByte = 0;
            int rep0 = 1;
            int rep1 = 1;
            int rep2 = 1;
            int rep3 = 1;
            int outPos = 0;
            int posMask = (1 << pb) - 1;
            int literalPosMask = (1 << lp) - 1;
            // 1024 is half of the 2048 probability scale, so every bit starts at even odds.
            for (int i = 0; i < probCount; i++) {
               lzmaProbs[i] = 1024;
            }
            lzmaInput = payload;
            lzmaInputLength = payload.length;
            lzmaInputPos = 0;
            lzmaCode = 0L;
            // The range starts at 2^32 - 1. It is kept in a long so the unsigned 32-bit arithmetic
            // does not overflow.
            lzmaRange = 4294967295L;
            // The coder is primed with 5 bytes. The first byte is always zero in a valid stream
            // and only pushes into the top byte.
            for (int i = 0; i < 5; i++) {
               lzmaCode = lzmaCode << 8 | nextInputByte();
            }
            while (outPos < outSize) {
               int posState = outPos & posMask;
               if (decodeBit(0 + (lzmaState << 4) + posState) == 0) {
                  // Literal context: lc high bits of the previous byte plus lp low bits of the
                  // output position choose one of the 768-entry tables.
                  int probBase = 1846 + 768 * (((outPos & literalPosMask) << lc) + ((prevByte & 0xff) >> 8 - lc));
                  // State transition after a literal. States 0-3 go to 0, 4-9 drop by 3, and 10-11
                  // drop by 6.
                  if (lzmaState < 4) {
                     lzmaState = 0;
                  } else if (lzmaState < 10) {
                     lzmaState -= 3;
                  } else {
                     lzmaState -= 6;
                  }
                  // Right after a match the literal is coded against the byte at distance rep0.
                  // Once a decoded bit differs from that byte, decoding falls back to the plain
                  // literal tree.
                  if (afterMatch != 0) {
                     byte matchByte = lzmaOutput[outPos - rep0];
                     int symbol = 1;
                     do {
                        int matchBit = matchByte >> 7 & 1;
                        matchByte <<= 1;
                        int bit = decodeBit(probBase + (matchBit + 1 << 8) + symbol);
                        symbol = symbol << 1 | bit;
                        if (matchBit != bit) {
                           for (; symbol < 256; symbol = symbol << 1 | decodeBit(probBase + symbol)) {
                           }
                           break;
                        }
                     } while (symbol < 256);
                     prevByte = symbol & 0xff;
                     afterMatch = 0;
                  } else {
                     int symbol = 1;
                     while ((symbol = symbol << 1 | decodeBit(probBase + symbol)) < 256) {
                     }
                     prevByte = symbol & 0xff;
                  }
                  lzmaOutput[outPos++] = (byte) prevByte;
                  continue;
               }
               afterMatch = 1;
               int length;
               if (decodeBit(lzmaState + 192) == 1) {
                  if (decodeBit(lzmaState + 204) == 0) {
                     // This is a short rep: a single byte copied from distance rep0, with no
                     // length field.
                     if (decodeBit(240 + (lzmaState << 4) + posState) == 0) {
                        lzmaState = lzmaState < 7 ? 9 : 11;
                        prevByte = lzmaOutput[outPos - rep0] & 0xff;
                        lzmaOutput[outPos++] = (byte) prevByte;
                        continue;
                     }
                  } else {
                     // The rep1/rep2/rep3 distances rotate, so the one just used moves to the
                     // front as rep0.
                     int distance;
                     if (decodeBit(lzmaState + 216) == 0) {
                        distance = rep1;
                     } else {
                        if (decodeBit(lzmaState + 228) == 0) {
                           distance = rep2;
                        } else {
                           distance = rep3;
                           rep3 = rep2;
                        }
                        rep2 = rep1;
                     }
                     rep1 = rep0;
                     rep0 = distance;
                  }
                  length = decodeLength(1332, posState);
                  lzmaState = lzmaState < 7 ? 8 : 11;
               } else {
                  rep3 = rep2;
                  rep2 = rep1;
                  rep1 = rep0;
                  lzmaState = lzmaState < 7 ? 7 : 10;
                  length = decodeLength(818, posState);
                  int posSlot;
                  // The distance slot tree is chosen by the match length, capped at 3. Slots 0-3
                  // are the distance itself.
                  if ((posSlot = decodeBitTree(432 + ((length < 4 ? length : 3) << 6), 6)) >= 4) {
                     // For slot 6: directBits = 2 and base = 2<<2 = 8, so the distance is 8..11
                     // before the +1.
                     int directBits = (posSlot >> 1) - 1;
                     int base = (2 | posSlot & 1) << directBits;
                     if (posSlot < 14) {
                        rep0 = base + decodeReverseBits(base + 688 - posSlot - 1, directBits);
                     } else {
                        long range = lzmaRange;
                        long code = lzmaCode;
                        int direct = 0;
                        // Direct bits are decoded at fixed probability 1/2 by halving the range.
                        // The low 4 bits then come from the align tree at 802.
                        for (int i = directBits - 4; i > 0; i--) {
                           range >>= 1;
                           direct <<= 1;
                           if (code >= range) {
                              code -= range;
                              direct |= 1;
                           }
                           // Normalise whenever the range falls below 2^24, the same as decodeBit
                           // does.
                           if (range < 16777216L) {
                              range <<= 8;
                              code = code << 8 | nextInputByte();
                           }
                        }
                        lzmaRange = range;
                        lzmaCode = code;
                        rep0 = base + (direct << 4) + decodeReverseBits(802, 4);
                     }
                  } else {
                     rep0 = posSlot;
                  }
                  // Distances are stored minus one, so rep0 is the true back-offset from outPos.
                  rep0++;
               }
               // The shortest match is 2 bytes, so the decoded length is an offset from 2.
               length += 2;
               do {
                  prevByte = lzmaOutput[outPos - rep0] & 0xff;
                  lzmaOutput[outPos++] = (byte) prevByte;
               } while (--length > 0 && outPos < outSize);
            }
            lzmaProbs = null;
            lzmaInput = null;
            System.gc();
            // The compressed size was already read through packStream, so packPosition has to be
            // advanced here to stay in sync for the next seek.
            packPosition += size;
            result = lzmaOutput;
            lzmaOutput = null;
         } catch (Exception e) {
         }
      } else {
         readBytes(result = new byte[size], 0, result.length);
      }
      return result;
   }

   private static void skipBytes(int count) {
      if (count == 0) {
         return;
      }
      if (skipBuffer == null) {
         skipBuffer = new byte[256];
      }
      for (; count > 256; count -= 256) {
         readBytes(skipBuffer, 0, 256);
      }
      if (count > 0) {
         readBytes(skipBuffer, 0, count);
      }
   }

   private static int readByte() {
      int value = 0;
      try {
         value = packStream.read();
      } catch (Exception e) {
      }
      // packPosition advances even when read() fails or hits end of stream. After that it no
      // longer matches the stream.
      packPosition++;
      return value;
   }

   private static int readShort() {
      return readByte() & 0xff | (readByte() & 0xff) << 8;
   }

   private static int readBytes(byte[] buffer, int offset, int length) {
      int pos = 0;
      int remaining = length;
      try {
         while (remaining > 0) {
            int read = packStream.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception e) {
      }
      // The full requested length is counted even if the read loop stopped early. A read returning
      // -1 would also make remaining grow.
      packPosition += length;
      return length;
   }

   /**
    * An uncompressed array is parsed straight from the stream. streamBytesRead tracks how far the
    * parse got so packPosition can be corrected afterwards.
    */
   private static Object readArrayEntry(int index) {
      seekEntry(index);
      streamBytesRead = 0;
      Object result;
      if (entryCompressed) {
         byte[] data = readEntry(index);
         result = readArray(new ByteArrayInputStream(data));
      } else {
         result = readArray(packStream);
         packPosition += streamBytesRead;
      }
      return result;
   }

   private static int nextInputByte() {
      // Past the end of input this returns 0xFF rather than failing, so a truncated stream decodes
      // garbage instead of throwing.
      if (lzmaInputPos == lzmaInputLength) {
         return 255;
      }
      return lzmaInput[lzmaInputPos++] & 0xff;
   }

   private static int decodeBit(int index) {
      // The probabilities are 11-bit, with 2048 meaning certainty. bound is the share of the range
      // given to a 0 bit.
      long bound = (lzmaRange >> 11) * lzmaProbs[index];
      if (lzmaCode < bound) {
         lzmaRange = bound;
         // Adaptive update: the probability moves 1/32 of the way toward 2048 after a 0 bit, and
         // toward 0 after a 1 bit.
         lzmaProbs[index] += 2048 - lzmaProbs[index] >> 5;
         if (lzmaRange < 16777216L) {
            lzmaCode = lzmaCode << 8 | nextInputByte();
            lzmaRange <<= 8;
         }
         return 0;
      }
      lzmaRange -= bound;
      lzmaCode -= bound;
      lzmaProbs[index] -= lzmaProbs[index] >> 5;
      if (lzmaRange < 16777216L) {
         lzmaCode = lzmaCode << 8 | nextInputByte();
         lzmaRange <<= 8;
      }
      return 1;
   }

   /**
    * This reads bits MSB-first through a binary tree rooted at index base + 1. The implicit
    * leading 1 is taken off when it returns.
    */
   private static int decodeBitTree(int base, int bits) {
      int symbol = 1;
      for (int i = bits; i > 0; i--) {
         symbol = (symbol << 1) + decodeBit(base + symbol);
      }
      return symbol - (1 << bits);
   }

   /**
    * Length coding: lengths 0-7 come from a low tree per posState, 8-15 from a mid tree per
    * posState, and 16-271 from a high 8-bit tree.
    */
   private static int decodeLength(int base, int posState) {
      if (decodeBit(base) == 0) {
         return decodeBitTree(base + 2 + (posState << 3), 3);
      }
      if (decodeBit(base + 1) == 0) {
         return 8 + decodeBitTree(base + 130 + (posState << 3), 3);
      }
      return 16 + decodeBitTree(base + 258, 8);
   }

   /**
    * Same as the bit tree, but the bits are gathered LSB-first. It is used for distance low bits.
    */
   private static int decodeReverseBits(int base, int bits) {
      int symbol = 1;
      int result = 0;
      for (int i = 0; i < bits; i++) {
         int bit = decodeBit(base + symbol);
         symbol = (symbol << 1) + bit;
         result |= bit << i;
      }
      return result;
   }

   private static void setClip(int x, int y, int width, int height) {
      gfx.setClip(x, y, width, height);
   }

   private static void fillRows(int y, int height) {
      gfx.fillRect(0, y, 128, height);
   }

   static final Image makeRGB(int[] rgb, int width, int height, boolean alpha) {
      return Image.createRGBImage(rgb, width, height, alpha);
   }

   static final void drawRGB(Graphics g, int[] rgb, int scanLength, int x, int y, int width, int height, boolean alpha) {
      g.drawRGB(rgb, 0, scanLength, x, y, width, height, alpha);
   }

   static short readShortLE(byte[] data, int offset) {
      return (short) (data[offset++] & 0xff | (data[offset] & 0xff) << 8);
   }

   // Header byte: bits 4+ element size, bit 3 wide count, bits 0-2 kind (0 byte, 1 short, 2 int, else nested).
   private static Object readArray(InputStream in) {
      Object result = null;
      try {
         int header;
         // Example: header 0x2A means element size 2, a 16-bit count (bit 3 set), and kind 2, so
         // it is an int[] of 32-bit values.
         int elementSize = (header = readStreamByte(in)) >> 4;
         int kind = header & 7;
         int count;
         if ((header & 8) != 0) {
            count = readStreamShort(in);
         } else {
            count = readStreamByte(in);
         }
         switch (kind) {
            case 0: {
               byte[] bytes = new byte[count];
               for (int i = 0; i < count; i++) {
                  bytes[i] = (byte) readStreamByte(in);
               }
               result = bytes;
               break;
            }
            case 1: {
               short[] shorts = new short[count];
               if (elementSize == 0) {
                  for (int i = 0; i < count; i++) {
                     shorts[i] = (byte) readStreamByte(in);
                  }
               } else {
                  for (int i = 0; i < count; i++) {
                     shorts[i] = (short) readStreamShort(in);
                  }
               }
               result = shorts;
               break;
            }
            case 2: {
               int[] ints = new int[count];
               if (elementSize == 0) {
                  for (int i = 0; i < count; i++) {
                     ints[i] = (byte) readStreamByte(in);
                  }
               } else if (elementSize == 1) {
                  for (int i = 0; i < count; i++) {
                     ints[i] = (short) readStreamShort(in);
                  }
               } else {
                  for (int i = 0; i < count; i++) {
                     ints[i] = readStreamInt(in);
                  }
               }
               result = ints;
               break;
            }
            default: {
               Object[] arrays;
               // For nested kinds, kind & 3 picks the base element type and elementSize 2 means
               // one level of nesting. Each sub-array is read by recursion.
               switch (kind & 3) {
                  case 0:
                     if (elementSize == 2) {
                        arrays = new byte[count][];
                        break;
                     }
                     arrays = new byte[count][][];
                     break;
                  case 1:
                     if (elementSize == 2) {
                        arrays = new short[count][];
                        break;
                     }
                     arrays = new short[count][][];
                     break;
                  default:
                     if (elementSize == 2) {
                        arrays = new int[count][];
                        break;
                     }
                     arrays = new int[count][][];
                     break;
               }
               for (int i = 0; i < count; i++) {
                  arrays[i] = readArray(in);
               }
               result = arrays;
               break;
            }
         }
      } catch (Exception e) {
      }
      return result;
   }

   private static int readStreamByte(InputStream in) throws IOException {
      int read;
      if ((read = in.read()) >= 0) {
         streamBytesRead++;
      }
      return read;
   }

   private static int readStreamShort(InputStream in) throws IOException {
      return readStreamByte(in) & 0xff | (readStreamByte(in) & 0xff) << 8;
   }

   private static int readStreamInt(InputStream in) throws IOException {
      return readStreamByte(in) & 0xff | (readStreamByte(in) & 0xff) << 8
            | ((readStreamByte(in) & 0xff) << 16 | (readStreamByte(in) & 0xff) << 24);
   }

   private static int readStreamBytes(InputStream in, byte[] buffer, int offset, int length) {
      int pos = 0;
      int remaining = length;
      try {
         while (remaining > 0) {
            int read = in.read(buffer, pos, remaining);
            remaining -= read;
            pos += read;
         }
      } catch (Exception e) {
      }
      streamBytesRead += length;
      return length;
   }

   private static int readStringTable(InputStream in) {
      try {
         // Offsets are cumulative. Slot 0 stays 0 and slot n is the end of string n-1, so the last
         // offset is the total data length.
         stringOffsets = new int[(stringCount = readStreamInt(in)) + 1];
         for (int i = 1; i < stringCount + 1; i++) {
            stringOffsets[i] = readStreamInt(in);
         }
         stringData = new byte[stringOffsets[stringCount]];
         readStreamBytes(in, stringData, 0, stringData.length);
      } catch (Exception e) {
      }
      // Returns the bytes consumed: the data plus (count+1)*4 for the count word and the offsets.
      // This lets callers advance packPosition.
      return stringData.length + (stringCount + 1 << 2);
   }

   private static void loadStrings(String name) {
      clearStrings();
      openPack(name);
      seekEntry(0);
      if (entryCompressed) {
         byte[] data = readEntry(0);
         readStringTable(new ByteArrayInputStream(data));
      } else {
         readStringTable(packStream);
      }
      closePack();
      cacheStrings();
   }

   // Appends the level's string table to the common one.
   private static void loadLevelStrings(String name, int baseEntry, int levelEntry) {
      clearStrings();
      openPack(name);
      seekEntry(0);
      if (entryCompressed) {
         readStringTable(new ByteArrayInputStream(readEntry(0)));
      } else {
         packPosition += readStringTable(packStream);
      }
      int baseCount = stringCount;
      int[] baseOffsets = stringOffsets;
      byte[] baseData = stringData;
      clearStrings();
      seekEntry(levelEntry);
      if (entryCompressed) {
         readStringTable(new ByteArrayInputStream(readEntry(levelEntry)));
      } else {
         packPosition += readStringTable(packStream);
      }
      int levelCount = stringCount;
      int[] levelOffsets = stringOffsets;
      byte[] levelData = stringData;
      for (int i = 1; i < levelCount + 1; i++) {
         // Level offsets are shifted by the base data length so they index into the concatenated
         // buffer. Level string i becomes index baseCount + i.
         levelOffsets[i] += baseOffsets[baseCount];
      }
      clearStrings();
      closePack();
      stringOffsets = new int[(stringCount = baseCount + levelCount) + 1];
      System.arraycopy(baseOffsets, 0, stringOffsets, 0, baseOffsets.length);
      // levelOffsets[0] is skipped because it equals baseOffsets[baseCount], which has already
      // been copied.
      System.arraycopy(levelOffsets, 1, stringOffsets, baseOffsets.length, levelOffsets.length - 1);
      stringData = new byte[stringOffsets[stringCount]];
      System.arraycopy(baseData, 0, stringData, 0, baseData.length);
      System.arraycopy(levelData, 0, stringData, baseData.length, levelData.length);
      cacheStrings();
   }

   private static String decodeUtf8(byte[] data, int offset, int length) {
      char[] chars = new char[length];
      int count = 0;
      int pos = offset;
      int end = offset + length;
      while (pos < end) {
         if ((data[pos] & 0x80) == 0) {
            chars[count++] = (char) data[pos++];
            continue;
         }
         // Three-byte UTF-8 sequence. Four-byte forms are not handled and return "".
         if ((data[pos] & 0xe0) == 224 && pos + 2 < end && (data[pos + 1] & 0xc0) == 128 && (data[pos + 2] & 0xc0) == 128) {
            chars[count++] = (char) ((data[pos] & 0xf) << 12 | (data[pos + 1] & 0x3f) << 6 | data[pos + 2] & 0x3f);
            pos += 3;
            continue;
         }
         // Any malformed or truncated sequence makes the whole string decode as empty, not just
         // the bad character.
         if ((data[pos] & 0xc0) != 192 || pos + 1 >= end || (data[pos + 1] & 0xc0) != 128) {
            return "";
         }
         chars[count++] = (char) ((data[pos] & 0x1f) << 6 | data[pos + 1] & 0x3f);
         pos += 2;
      }
      return new String(chars, 0, count);
   }

   private static String getString(int index) {
      if (strings != null) {
         return strings[index];
      }
      try {
         int length;
         // An empty entry yields null rather than "". Callers that draw the result must allow for
         // this.
         if ((length = stringOffsets[index + 1] - stringOffsets[index]) == 0) {
            return null;
         }
         if (!textEncoding.equals("UTF-8")) {
            return new String(stringData, stringOffsets[index], length, textEncoding);
         }
         return decodeUtf8(stringData, stringOffsets[index], length);
      } catch (Exception e) {
         return null;
      }
   }

   private static void cacheStrings() {
      String[] decoded = new String[stringCount];
      for (int i = 0; i < stringCount; i++) {
         decoded[i] = getString(i);
      }
      strings = decoded;
      // After caching, the raw tables are dropped. getString then serves only from strings.
      stringOffsets = null;
      stringData = null;
      System.gc();
   }

   private static void clearStrings() {
      if (strings != null) {
         for (int i = 0; i < stringCount; i++) {
            strings[i] = null;
         }
         strings = null;
      }
      stringOffsets = null;
      stringData = null;
      stringCount = 0;
   }

   private static void closeRecordStore() {
      if (recordStore == null) {
         return;
      }
      try {
         recordStore.closeRecordStore();
      } catch (RecordStoreException e) {
      }
      recordStore = null;
   }

   private static void openRecordStore(String name) throws RecordStoreException {
      recordStore = RecordStore.openRecordStore(name, true);
   }

   private static byte[] readRecord(String name) {
      byte[] data = null;
      try {
         openRecordStore(name);
         if (recordStore.getNumRecords() > 0) {
            data = recordStore.getRecord(1);
         }
      } catch (RecordStoreException e) {
         new StringBuffer().append("ERROR! Failed reading from RMS: ").append(e);
         data = null;
      }
      closeRecordStore();
      return data;
   }

   public static void setFillColor(int color) {
      if (color != fillColor || fillBuffer == null) {
         fillColor = color;
         if (fillBuffer == null) {
            fillBuffer = new int[256];
         }
         int i = 256;
         while (i > 0) {
            i--;
            fillBuffer[i] = color;
         }
      }
   }

   // Fills a rectangle with the ARGB fill color, in 16x16 tiles when it is large.
   public static void fillAlphaRect(Graphics g, int x, int y, int width, int height) {
      int clipX = gfx.getClipX();
      int clipY = gfx.getClipY();
      int clipWidth = gfx.getClipWidth();
      int clipHeight = gfx.getClipHeight();
      int left = x > clipX ? x : clipX;
      int top = y > clipY ? y : clipY;
      int visibleWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
      int visibleHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
      if (visibleWidth > 0 && visibleHeight > 0) {
         setClip(left, top, visibleWidth, visibleHeight);
         // Areas under 256 pixels fit in one pass of the 256-entry buffer. Larger ones are tiled
         // 16x16 inside the clip.
         if (visibleWidth * visibleHeight < 256) {
            drawRGB(g, fillBuffer, visibleWidth, left, top, visibleWidth, visibleHeight, true);
         } else {
            int right = visibleWidth + left;
            int bottom = visibleHeight + top;
            for (int tileX = left; tileX < right; tileX += 16) {
               for (int tileY = top; tileY < bottom; tileY += 16) {
                  drawRGB(g, fillBuffer, 16, tileX, tileY, 16, 16, true);
               }
            }
         }
         setClip(clipX, clipY, clipWidth, clipHeight);
         return;
      }
   }
}
