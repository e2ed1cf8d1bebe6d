import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable,CommandListener
{

    // CANVAS SIZE CONSTANTS
    private static final int BOARD_W = 128;
    private static final int BOARD_H = 160;
    private static final int BOARD_HALF_W = BOARD_W / 2;

    private Graphics gameGraphics;
    private int stepCount;
    private int[] keyQueue;
    private int offsetX;
    private int offsetY;
    private static String[] labels = {"", "", "", ""};
    public boolean musicEnabled;
    public static int gameMode;
    private static Object[] resources;
    private Player player = null;
    public static int keysHeld;
    public static int keysPressed;
    public static int lastKeyCode;
    public static int pointerX;
    public static int pointerY;
    public static int[] colorBuffer = new int[16];
    private static Image[] images = {null, null, null, null};
    private static int soundId;
    private static boolean dirtyFooter;
    private static Random random;
    private static byte phase;
    private static byte cardCount;
    private static byte gameState;
    private static int loadTimer;
    private static int animStep;
    private static int bankroll;
    private static Animation buttonPanel;
    private static int difficulty;
    private static int levelIndex;
    private static boolean confirmed2;
    private static int[][] bestTimes;
    private static int lastSound;
    private static int cardLayoutX;
    private static byte drawStep;
    private static byte hintState;
    private static boolean lockHold;
    private static String[] itemLabels;
    private static byte itemTotal;
    private static int selectedItem;
    private static int previousItem;
    private static int lastBet;
    private static byte bobOffset;
    private static byte bobDirection;
    private static int lastHint;
    private static int iconSize;
    private static int introPhase;
    private static boolean fullRedraw;
    private static String appVersion;
    private static boolean inGameMenu;
    private Image backImage;
    private Graphics backGraphics;
    private int touchX;
    private int touchY;
    private int dragX;
    private int dragY;
    public static boolean drawToBuffer;
    private static boolean hintShown2;
    private static int menuPrompt;
    public boolean dirty = true;
    public boolean canScrollUp = false;
    public boolean canScrollDown = false;
    private static boolean confirmed;
    public Graphics canvasGraphics = null;
    private static long gameTime;
    private static int frameDelta;
    public static int blinkTimer2; // Used to blink the text
    public static boolean skipFirstItem;
    public static boolean exitPending;
    private static byte menuMode;
    private static byte returnScene;
    private static byte nextStep;
    private static Command blankCommand;
    private static Command backCommand;
    private static Command backCommand2;
    private static Command cancelCommand;
    private static Command backCmd;
    private static Command cmdPlay;
    private static Command aboutCommand;

    // Store the best scores (and their running total) into record 2
    private void saveScores(boolean f, boolean d) {

        // The layout is 4 bytes of header followed by 6 levels times 3 difficulties, each a
        // big-endian int, which is 76 bytes in all.
        byte[] b = new byte[(18*4)+4];
        int i=0;
        // The current bankroll replaces the record only when f is set and it beats the stored one.
        // Setting animStep to 7000 starts the new-record message timer that drawMenu counts down.
        if ((f) && (bankroll>bestTimes[levelIndex][difficulty])) {
            bestTimes[levelIndex][difficulty] = bankroll;
            confirmed2=true;
            animStep = 9000-2000;
        }
        lastSound=0;
        // The sum of all 18 values is an int and wraps on overflow. The header takes this total
        // only when d is set, and otherwise keeps its previous value.
        for (int j=0; j<6; j++) {
            for (int k=0; k<3; k++) {
                lastSound+=bestTimes[j][k];
            }
        }
        if (d) {
            cardLayoutX=lastSound;
        }
        b[0] = (byte)(cardLayoutX>>>24);
        b[1] = (byte)(cardLayoutX>>>16);
        b[2] = (byte)(cardLayoutX>>>8);
        b[3] = (byte)cardLayoutX;
        i = i + 4;
        for (int j=0; j<6; j++) {
            for (int k=0; k<3; k++) {
                b[i+0] = (byte)(bestTimes[j][k]>>>24);
                b[i+1] = (byte)(bestTimes[j][k]>>>16);
                b[i+2] = (byte)(bestTimes[j][k]>>>8);
                b[i+3] = (byte)(bestTimes[j][k]);
                i = i + 4;
            }
        }
        writeRecord(2, b, b.length);
    }

    //
    // Draw a number with digit sprites; bit 1 of a centers it on x, bit 8 right-aligns it
    //
    private void drawNumber(int value, int x, int y,int a) {

        int w = SpriteSheet.partX(5,0);
        int v1=value;
        int L=0;
        // Zero still takes one digit. Negative values give L = 0 and draw nothing.
        if (value==0) L=1;

        while (v1>0) {
            v1/=10;
            L++;
        }

        // For 407 with digits 6 px wide, L is 3; centring moves x back by 9 and right-alignment
        // moves it back by 18.
        if ((a&1)!=0) {
            x-=((L*w)>>1);
        } else if ((a&8)!=0) {
            x-=(L*w);
        }

        int p1=1;
        for (int k=0; k<(L-1); k++) {
            p1*=10;
        }

        boolean d=false;
        for (int k=0; k<L; k++) {
            int digit=value/p1;
            value%=p1;
            p1/=10;
            // leading zeros are skipped, the last digit is always drawn
            if ((digit!=0) || (d) || (p1==0)) {
                d=true;
                SpriteSheet.drawFrame(5,digit,x,y,0,canvasGraphics);
            }
            x+=w;
        }
    }

    // Draw a multi-line text dialog box with the message given
    private void drawDialogText(String s, int y, int w, int h,int a) {
        int arrowSize=SpriteSheet.partX(1,13);
        int arrowSizeNext=SpriteSheet.partY(1,13);
        int th;

        setFont(0);
        int textY=y+arrowSizeNext+1+1;
        th=h-(arrowSizeNext<<1)-4;
        int oy_t;
        // The remainder is taken before the shift. A negative th gives a negative remainder, which
        // is clamped to zero. For th = 29 the offset is 5>>1 = 2.
        if ((oy_t=th%8>>1)<0) oy_t=0;
        // lockHold is false while text remains past the current page, and then the down arrow is
        // shown. A positive hintState means earlier pages exist, so the up arrow is shown.
        lockHold =wrapText(s,((BOARD_W-w)>>1)+1,textY+oy_t,w-2,th,hintState,a);

        if (hintState>0) SpriteSheet.drawFrame(1,13,BOARD_HALF_W-(arrowSize>>1),y+1,0,canvasGraphics);

        if (!lockHold) {
            SpriteSheet.drawFrame(1,12,BOARD_HALF_W-(arrowSize>>1),y+h-arrowSizeNext-1,0,canvasGraphics);
        }
    }

    // Load the resources shared by all scenes
    private static void resetSceneFlags() {
        acquireResource(0);
        acquireResource(13);
        loadResources();
    }

    //
    // Load the main menu one step per call
    //
    private void updateScene() {

        // Each call runs one load step and then draws progress for it. Phase 0 falls through to 2,
        // so the next call starts at 3.
        switch (phase) {
            case 0:
                resetState();
                loadTimer = 0;
                resetSceneFlags();
                // fall through
            case 1:
            case 2:
                phase = 2;
                break;
            case 3:
                fullRedraw = true;
                acquireResource(12);
                loadResources();
                break;
            case 4:
                ensureLoaded();
                acquireResource(39);
                loadResources();
                break;
            case 5:
                // The sprite sheet is built from resource 12 before that resource is released.
                // Swapping these two lines would read freed data.
                SpriteSheet.load(getBytes2(12),40);

                if (buttonPanel==null) buttonPanel = new Animation(12,40);
                releaseResource(12);

                buildMainMenu();

                hintShown2 = false;
                // lastBet holds a selection saved when a sub-screen was opened. It is restored
                // once, and -1 means there is nothing to restore.
                if (lastBet!=-1) {
                    selectedItem = lastBet;
                    lastBet = -1;
                    break;
                }
                selectedItem = 0;
                break;
            case 6:
                setSoftKeys(blankCommand,blankCommand);

                phase=0;

                if (exitPending) {
                    startSong(0,true);
                }
                setScene(cardCount,returnScene);
                return;
            default:
                break;
        }
        drawCodeBox(phase);
        phase++;
    }

    //
    // Open the pause menu
    //
    private void openOptionsMenu() {
        setSoftKeys(backCommand2,blankCommand);
        fullRedraw=true;
        if (lastBet!=-1) {
            selectedItem = lastBet;
            lastBet = -1;
        } else {
            selectedItem = 0;
        }

        buildPauseMenu();
        playSong(7);

        nextStep = 5;
    }

    // Prepare the about screen and the off-screen buffer of the scrolling credits
    private void initCredits() {
        unloadImages();

        resetState();
        acquireResource(51);

        // The version is read from the application properties only once and then cached.
        if (appVersion==null) {
            appVersion = GameMidlet.instance.getAppProperty("MIDlet-Version");
        }
        introPhase=-1;

        lastBet = selectedItem;

        loadResources();

        try {
            backImage = Image.createImage(126,120);
            backGraphics = backImage.getGraphics();
        } catch (Exception e2) {
        }

        backGraphics.setClip(0, 0, 126, 120);

        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, 126, 120);


        // These fields hold the credits scroll state. touchX is the ring write row, touchY is the
        // top of the current line, dragX is the line index past the first string, and dragY is the
        // gap before the next line.
        touchX=0;
        touchY=0;
        dragX=0;
        dragY=9;

        setSoftKeys(cancelCommand,backCmd);
    }

    private void startCredits() {
        inGameMenu = true;

        openMenuView();

    }

    // Open the help screens
    private void openMenuView() {
        drawSoftKeys();
        acquireResource(53);

        loadResources();

        fullRedraw=true;
        lastBet = selectedItem;
        selectedItem=0;
        // Opening from the game keeps the last help section. Opening from the front end starts at
        // the section list.
        if (!inGameMenu) lastHint=0;
        iconSize=-1;
    }

    //
    // Release the menu resources; the shared one stays while in the in-game menu
    //
    private static void unloadImages() {
        // Resource 13 is loaded by resetSceneFlags and must survive for the running game. Each
        // batch of acquire and release calls is followed by loadResources, as elsewhere in this
        // class.
        if (!inGameMenu) releaseResource(13);
        releaseResource(39);
        releaseResource(51);
        releaseResource(53);
        loadResources();
    }

    private void updateTitle2() {
        int y;

        dirtyFooter=false;

        drawBackground(1);

        updateBobOffset();

        // Text blinks with a 20-frame period and is visible for the first 10 frames.
        if ((blinkTimer2%20)<10) {
            y=143-SpriteSheet.partY(2,0)*3-48;
            drawTextCentered("_0" + getString(3276811),BOARD_HALF_W,y,0);
        }

        // keysPressed with keysHeld masked out gives only the keys newly pressed this frame.
        if ((keysPressed&~keysHeld)!=0) {
            setSoftKeys(blankCommand,blankCommand);
            nextStep = 2;
        }
        if (animStep>0) animStep-=frameDelta;
        if (animStep<=0) animStep=0;
    }

    private void showConfirmDialog() {
        // Bit 0x8000 answers yes and bit 0x10000 answers no. animStep set to 1 marks the prompt as
        // drawn, so it is painted only once while waiting.
        if (((keysPressed&~keysHeld)&0x8000)!=0 || ((keysPressed&~keysHeld)&0x10000)!=0) {
            confirmed = ((keysPressed&~keysHeld)&0x8000)!=0;

            setMenuLabel(getString(confirmed?3276814:3276815),3);
            setSoftKeys(blankCommand,blankCommand);
            // The first answer only sets exitPending. Later answers restart song 0.
            if (exitPending) {
                startSong(0,true);
            } else {
                exitPending = true;
            }
            animStep = 0;
            dirtyFooter=true;
            setScene(2,3);
        } else if (animStep<=0) {
            Command leftCommand = new Command(getString(3276843),Command.SCREEN, 1 );
            Command rightCommand = new Command(getString(3276844),Command.SCREEN, 1 );

            drawBackground(1);
            drawLines(getString(3276801),BOARD_HALF_W,143-SpriteSheet.partY(2,0)*3-48,0);

            setSoftKeys(leftCommand,rightCommand);

            animStep=1;
        }
    }

    private void refreshAndDraw() {
        drawSelector2();

        fullRedraw=false;
        handleMenuInput2();
    }

    private void drawMenu() {
        if (confirmed2) {
            String currText = getString(3276852);
            int msgLines=1;
            int sPos=0;
            while ((sPos=currText.indexOf('|',sPos)+1)>0) {
                msgLines++;
            }
            // Each '|' in the message adds a line. For 2 lines the height is 7*4+1 = 29, and the
            // text then starts at 80-14+10 = 76.
            int panelHeight=7*(2+msgLines)+msgLines-1;

            clearFrame();
            drawPanel(1, 73, 126,21);
            // The font alternates every 330 ticks of gameTime, which gives a 660 period.
            drawLines(getString(3276852), BOARD_HALF_W, 80-panelHeight/2+3+7, gameTime%660L<330L?0:1);
            setSoftKeys(cancelCommand,blankCommand);
            if (animStep>0) {
                animStep-=frameDelta;
                if (animStep<0) animStep=0;
            }
            // The message cannot be dismissed until animStep has fallen 3000 below its start of
            // 7000. After that, any new key closes it, and it also closes by itself at zero.
            if ((animStep<4000) && (((keysPressed&~keysHeld)!=0) || (animStep<=0))) {
                closeDialog();
                drawStep = 0;
                setScene(2,0);
            }
            return;
        }
        if (previousItem!=selectedItem) dirty=true;

        int charSpriteY=SpriteSheet.partY(2,0);
        int itemSpacing=charSpriteY<<1;
        int promptLines=0;
        int panelWidth=0;
        if (menuPrompt!=0) {
            promptLines=2;
            panelWidth = textWidth(getString(menuPrompt)+" ?");
        }
        // The panel gets one doubled glyph height per item, plus one for padding and two for a
        // prompt. With 8 px glyphs and 4 items that is 80 px, centred on 80 so its top is at 40,
        // and the first item sits at y 51.
        int panelHeight=itemSpacing*(itemTotal+1+promptLines);
        int panelY=80-(panelHeight>>1);
        int cursorY=panelY+(itemSpacing>>1)+3;
        if (fullRedraw || dirty) {
            for (int j=0; j < itemTotal; j++) {
                int w1;
                if ((w1 = textWidth(itemLabels[j]))>panelWidth)
                    panelWidth= w1;
            }
            // The width is the widest label plus room for a selector on each side plus 4. It is
            // capped at 125 so the border stays on the 128 px canvas.
            panelWidth+=(SpriteSheet.partX(1,5)<<1)+4;
            if (panelWidth>=BOARD_W) panelWidth=BOARD_W-3;
            int panelX=BOARD_HALF_W-(panelWidth>>1)-1;
            canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
            canvasGraphics.setColor(0x010082);
            canvasGraphics.fillRoundRect(panelX,panelY,panelWidth,panelHeight,10,10);

            canvasGraphics.setColor(0xFFFFFF);
            canvasGraphics.drawRoundRect(panelX,panelY,panelWidth,panelHeight,10,10);

        }
        if (menuPrompt!=0) {
            drawTextCentered(getString(menuPrompt)+" ?",BOARD_HALF_W,cursorY,0);
            cursorY+=itemSpacing<<1;
        }
        for (int j=0; j < itemTotal; j++) {
            if (j==selectedItem) {
                int z=textWidth(itemLabels[j]);
                // the selected item blinks
                if ((gameTime%1000L)<500L) {
                    drawTextCentered(itemLabels[j],BOARD_HALF_W,cursorY,0);
                } else {
                    // The blinking item is erased by filling with the panel colour, so this colour
                    // must stay equal to the panel fill above.
                    canvasGraphics.setColor(0x010082);
                    canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
                    canvasGraphics.fillRect(BOARD_HALF_W-(z>>1),cursorY-1,z+1,itemSpacing-1);
                }
                // This runs only once per set of skipFirstItem. When the first label is string
                // 3276843, the cursor moves from item 0 to item 1, and item 0 is repainted
                // unhighlighted.
                if (itemLabels[0].equals(getString(3276843)) && skipFirstItem) {
                    skipFirstItem=false;
                    if (selectedItem==0) {
                        drawTextCentered(itemLabels[0],BOARD_HALF_W,cursorY,0);
                        selectedItem=1;
                    }
                }
                drawSelector(BOARD_HALF_W-(z>>1)+1-2,cursorY,false);
                resetClip();
            } else if (fullRedraw || dirty) {
                drawTextCentered(itemLabels[j],BOARD_HALF_W,cursorY,0);
            }
            cursorY+=itemSpacing;
        }

        dirty=false;
        fullRedraw=false;
        // When menuMode is 10, the menu is drawn but input is not read.
        if (menuMode != 10) handleMenuInput2();
    }

    // Draw the selected main menu item between two bobbing arrows
    private void drawSelector2() {

        int selWidth;

        dirtyFooter=false;
        dirty=true;

        updateBobOffset();
        drawBackground(2);

        canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
        int charSpriteY=SpriteSheet.partY(2,0);
        int textY=143-charSpriteY*3-48;
        int arrowSize=SpriteSheet.partX(1,4);
        int arrowSizeNext=SpriteSheet.partY(1,4);
        // Item 5 shows images instead of its label. Its text width is still measured so the arrows
        // keep their spacing.
        if (selectedItem==5 && ((blinkTimer2%8)>>2)==0 && musicEnabled) {
            canvasGraphics.setClip(0,0,BOARD_W,BOARD_H);
            canvasGraphics.drawImage(getImage(45),106,textY-1,20);
        }

        if (selectedItem==5) {
            canvasGraphics.drawImage(getImage(39),59,textY-1,17);

            selWidth=textWidth(itemLabels[selectedItem]);
        } else {
            selWidth = drawTextCentered(itemLabels[selectedItem],BOARD_HALF_W,textY,0);
        }
        if ((blinkTimer2%20)<10) {
            drawTextCentered(getString(3276812),BOARD_HALF_W,textY+charSpriteY+(charSpriteY>>1)+2,0);
        }

        // The arrows sit one arrow width outside the label on each side and move outward by
        // bobOffset.
        SpriteSheet.drawFrame(1,4,BOARD_HALF_W-(selWidth>>1)-(arrowSize>>1)-arrowSize-bobOffset,textY+(charSpriteY>>1)-(arrowSizeNext>>1),0,canvasGraphics);
        SpriteSheet.drawFrame(1,3,BOARD_HALF_W+(selWidth>>1)+(arrowSize>>1)+bobOffset,textY+(charSpriteY>>1)-(arrowSizeNext>>1),0,canvasGraphics);
        dirty=false;
    }

    // Draw the about screen
    private void drawAboutScreen() {
        // The static text is painted only on the first frame after initCredits sets introPhase to
        // -1.
        if (introPhase==-1) {
            drawSoftKeys();
            drawTextCentered("_1" + getString(3276807),BOARD_HALF_W,5,0);
            drawTextCentered(getString(3342336),BOARD_HALF_W,19,0);
            drawTextCentered(getString(3342337),BOARD_HALF_W,28,0);
            drawTextCentered(getString(3342338),BOARD_HALF_W,37,0);
            drawTextCentered(getString(3342339),BOARD_HALF_W,46,0);
            drawTextCentered(getString(3342340),BOARD_HALF_W,55,0);
            drawTextCentered(getString(3342341),BOARD_HALF_W,64,0);
            drawTextCentered(getString(3342342),BOARD_HALF_W,73,0);
            drawTextCentered(getString(3342343),BOARD_HALF_W,82,0);
            drawTextCentered(getString(3342344),BOARD_HALF_W,91,0);
            drawTextCentered(getString(3342345),BOARD_HALF_W,100,0);
            drawTextCentered(getString(3342346),BOARD_HALF_W,109,0);
            drawTextCentered(getString(3342347) + appVersion,BOARD_HALF_W,127,0);
        }
        introPhase=0;
        if ((keysPressed&~keysHeld&0x10000)!=0) {
            handleEvent(5);
            exitCredits();
        }
        if ((keysPressed&~keysHeld&0x8000)!=0) {
            nextStep = 1;
            setSoftKeys(blankCommand,backCmd);
        }
    }

    // Leave the about and help screens, back to the game or to the front end
    private void exitCredits() {
        // Images are released while inGameMenu is still set, so resource 13 is kept when going
        // back to the game. The flag is cleared only afterwards.
        unloadImages();
        if (inGameMenu) {
            returnToGame();
            clearFrame();
        } else {
            setScene(2,0);
        }
        hintState=0;
        dirty=true;
        fullRedraw=true;
        inGameMenu=false;
    }

    // Scroll the credits through the off-screen buffer, one line at a time
    private void drawCreditsScroll() {
        drawTextCentered("_1" + getString(3276807),BOARD_HALF_W,5,0);
        backGraphics.setClip(0, 0, 126, 120);
        // The 120-row buffer is a ring: touchX is the write row and advances 2 per frame. On wrap,
        // touchY moves by the same amount so the current line keeps its distance from touchX;
        // touchX 120 and touchY 110 give touchX 2 and touchY -10.
        if (touchX+2>120) {
            int lineOffset=touchX-touchY;
            touchX=(touchX+2)%120;
            touchY=touchX-lineOffset-2;
        } else {
            touchX+=2;
        }
        int lineHeight=SpriteSheet.partY(2,0);
        if (touchY+dragY<touchX) {
            if (3342348+dragX==3342400) {
                // last line reached: start over
                dragX=0;
                touchY=0;
                touchX=0;
                dragY=12;
                backGraphics.setClip(0, 0, 126, 120);
                backGraphics.setColor(0x000000);
                backGraphics.fillRect(0, 0, 126, 120);
            } else {
                dragX++;
                backGraphics.setClip(0,touchY+lineHeight,126,dragY-lineHeight);
                backGraphics.setColor(0x000000);
                backGraphics.fillRect(0,touchY+lineHeight,126,dragY-lineHeight);
                touchY+=dragY;
                // After the last line, the gap before the next line becomes 118 rows, almost a
                // full ring, so the screen scrolls empty before the restart.
                if (3342348+dragX==3342400) {
                    dragY=118;
                }
            }
        }
        backGraphics.setClip(0,touchY,126,touchX-touchY);
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0,touchY,126,touchX-touchY);
        drawToBuffer=true;
        drawTextCentered(getString(3342348+dragX),BOARD_HALF_W,touchY,0);
        drawToBuffer=false;
        // The ring is drawn in two pieces. Rows touchX..119 go at the top, then rows 0..touchX-1
        // below them, so the oldest line is always at the top.
        canvasGraphics.setClip(1,15,BOARD_W,120-touchX);
        canvasGraphics.drawImage(backImage,1,15-touchX,20);
        canvasGraphics.setClip(1,15+(120-touchX),BOARD_W,touchX);
        canvasGraphics.drawImage(backImage,1,15+(120-touchX),20);
        if ((keysPressed&~keysHeld&0x10000)!=0) {
            backGraphics=null;
            backImage=null;
            exitCredits();
        }
    }

    // Draw the row of icons shown under a bonus help line
    private void drawIconRow(int icon,int by) {
        // Five icons are drawn at x 19, 37, 55, 73 and 91. An unknown id draws frames 0 to 4.
        int draws[]={0,1,2,3,4};
        switch (icon) {
            case 3473430:
                draws[0]=8;
                draws[1]=9;
                draws[2]=10;
                draws[3]=11;
                draws[4]=12;
                break;

            case 3473431:
                draws[0]=29;
                draws[1]=30;
                draws[2]=31;
                draws[3]=32;
                draws[4]=33;
                break;

            case 3473432:
                draws[0]=10;
                draws[1]=23;
                draws[2]=36;
                draws[3]=49;
                draws[4]=13;
                break;

            case 3473433:
                draws[0]=11;
                draws[1]=37;
                draws[2]=24;
                draws[3]=29;
                draws[4]=3;
                break;

            case 3473434:
                draws[0]=27;
                draws[1]=29;
                draws[2]=32;
                draws[3]=37;
                draws[4]=38;
                break;

            case 3473435:
                draws[0]=4;
                draws[1]=31;
                draws[2]=19;
                draws[3]=20;
                draws[4]=47;
                break;

            case 3473436:
                draws[0]=5;
                draws[1]=31;
                draws[2]=18;
                draws[3]=19;
                draws[4]=48;
                break;

            case 3473437:
                draws[0]=10;
                draws[1]=36;
                draws[2]=16;
                draws[3]=42;
                draws[4]=40;
                break;

            case 3473438:
                draws[0]=12;
                draws[1]=38;
                draws[2]=43;
                draws[3]=2;
                draws[4]=34;
                break;

            default:
                break;
        }
        int curr=19;
        for (int j=0; j<draws.length; j++) {
            drawIcon(draws[j],curr,by,false);
            curr+=18;
        }

    }

    //
    // Draw a help screen: the section list or one section's pages
    //
    private void updateSubMenu() {
        if (fullRedraw || dirty) {
            int op=0;
            int firstLine=0;
            int lastLine=0;
            drawSoftKeys();
            int lineSpacing=9;
            int bottomMargin=9;
            int picY=0;
            int chY=0;
            fullRedraw=false;
            dirty=false;
            switch (lastHint) {
                case 0:
                    firstLine=3473408;
                    lastLine=3473414;
                    lineSpacing=15;
                    break;
                case 1:
                    firstLine=3473415;
                    lastLine=3473426;
                    break;
                case 2:
                    firstLine=3473427;
                    lastLine=3473428;
                    break;
                case 3:
                    firstLine=3473429;
                    lastLine=3473438;
                    bottomMargin+=25;
                    break;
                case 4:
                    firstLine=3473439;
                    lastLine=3473440;
                    break;
                case 5:
                    firstLine=3473441;
                    lastLine=3473442;
                    break;
                case 6:
                    firstLine=3473443;
                    lastLine=3473455;
                    break;
                default:
                    break;
            }
            // iconSize is the scroll offset in entries. A value of -1 asks for a fresh start at
            // the top of the section.
            if (iconSize==-1) iconSize=0;
            canScrollUp=(iconSize!=0);
            canScrollDown=false;
            int y=18;
            if (lastHint==0) y=25;
            for (int j=0; j<lastLine-firstLine; j++) {
                // Only rows whose top lies inside 0..143-bottomMargin are drawn. The first row
                // that falls outside ends the loop.
                if ((y>0) && (y+bottomMargin<143)) { //is inside the draw area
                    if (lastHint==0) {
                        drawText(getString(firstLine+1+j),20,y,0);
                    } else if (lastHint==1) {
                        drawTextCentered(getString(firstLine+1+iconSize+j),BOARD_HALF_W,y,0);
                    } else if (lastHint==3) {
                        drawTextCentered(getString(firstLine+1+iconSize+j),BOARD_HALF_W,y,0);
                        y+=lineSpacing;
                        drawIconRow(firstLine+1+iconSize+j,y);
                        y+=25;
                    } else if (lastHint==6) {
                        drawText(getString(firstLine+1+iconSize+j),5,y-5,0);
                        if ((j>=1) && (j<=lastLine-firstLine-0)) {
                            int pz;
                            // The right-hand column of section 6 starts at string 3473456 for j =
                            // 1. Row 0 has no right-hand text.
                            int curr2=textWidth(getString(pz=3473456+(firstLine+j-3473443-2)+1));
                            drawText(getString(pz),BOARD_W-curr2-5,y-5,0);
                        }
                    } else {
                        setFont(0);
                        // Sections 2, 4 and 5 wrap a single string from line offset iconSize.
                        // wrapText returns false while text is left over, and that enables
                        // scrolling down.
                        canScrollDown=!wrapText(getString(firstLine+1),6,y+2,116,143-y-4,iconSize,-1);
                    }
                    if (lastHint!=3) y+=lineSpacing;
                } else {
                    // Section 3 uses 25 extra px per entry. Scrolling down is offered only if
                    // entries remain after the one that no longer fits.
                    if ((lastHint==3) && ((j+iconSize+1)<=lastLine-firstLine)) {
                        canScrollDown=true;
                    }
                    break;
                }
            }
            resetTextMetrics();
            drawTextCentered(getString(firstLine),BOARD_HALF_W,2,0);
            if (canScrollUp && canScrollDown) setSoftKeys(cancelCommand,cmdPlay);
            else if (!canScrollUp && !canScrollDown) {
                if (inGameMenu) setSoftKeys(blankCommand,backCommand); else setSoftKeys(blankCommand,backCommand);
            } else if (!canScrollUp) {
                if (inGameMenu) setSoftKeys(cancelCommand,backCommand); else setSoftKeys(cancelCommand,backCommand);
            } else if (!canScrollDown) {
                if (inGameMenu) setSoftKeys(aboutCommand,cmdPlay); else setSoftKeys(aboutCommand,cmdPlay);
            }
        }
        if (lastHint==0) {

            drawSelector(SpriteSheet.partX(1,5)+15-5,selectedItem*15+3+15+1+7,false);
            resetClip();
            if ((keysPressed&~keysHeld&0x40008)!=0) {
                selectedItem--;
                if (selectedItem < 0) selectedItem=5;
            } else if ((keysPressed&~keysHeld&0x200200)!=0) {
                // There are six sections, with cursor 0..5 wrapping both ways. Choosing one makes
                // lastHint 1..6 and resets its scroll.
                selectedItem=(byte)((selectedItem + 1) % 6);
            } else if ((keysPressed&~keysHeld&0x400040)==0 && (keysPressed&~keysHeld&0x8000)==0) {
                if ((keysPressed&~keysHeld&0x10000)!=0) {
                    exitCredits();
                    return;
                }
            } else {
                iconSize=-1;
                lastHint=(byte)(selectedItem+1);
                dirty=true;
            }
            setSoftKeys(backCommand2,backCmd);

            return;
        }
        resetState();

        if ((keysPressed&~keysHeld&0x8000)==0 && (keysPressed&~keysHeld&0x100000)==0) {
            if ((keysPressed&~keysHeld&0x10000)==0 && (keysPressed&~keysHeld&0x80000)==0) {
                return;
            }
            dirty=true;
            if (canScrollUp) {
                // A scroll step is 3 entries in section 3 and 13 lines elsewhere. At the edge, the
                // same key leaves the section: it closes the help in the in-game menu and returns
                // to the list otherwise.
                iconSize-=lastHint==3?3:13;
                return;
            }
            if (inGameMenu) {
                exitCredits();
                return;
            }
            lastHint=0;
            return;
        }
        dirty=true;
        if (canScrollDown) {
            iconSize+=lastHint==3?3:13;
            return;
        }
        if (inGameMenu) {
            exitCredits();
            return;
        }
        lastHint=0;
    }

    // Move the menu arrows back and forth between 0 and 5
    private static void updateBobOffset() {
        // The sequence is 1..5, 5, 4..0, 0, so the ends repeat and one cycle lasts 12 frames.
        if (bobDirection==0) {
            bobOffset++;
            if (bobOffset > 5) {
                bobOffset=5;
                bobDirection=1;
                return;
            }
        } else {
            bobOffset--;
            if (bobOffset<0) {
                bobOffset=0;
                bobDirection=0;
            }
        }
    }

}
