import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public int playerX;
    public int playerY;
    public int velocityY;
    public short facing;
    public int stepCounter;
    public int elapsedTime;
    public byte mode;
    public boolean running;
    public boolean paused;
    public boolean hardMode;
    public int[][] tileMap;
    public int stepTimer;
    public boolean moving;
    public short[] levelData;
    public short tileCount;
    public int moveTimer;
    public int enemyTotal;
    public int bossTimer;
    public int timeGoal;
    public short moveGoal;
    public int baseY;
    public int[][] objects;
    public int[][] items;
    public byte[] bestMoves;
    public int[] bestTimes;
    public boolean bonusUnlocked = false;
    public static int[] buttons;
    public boolean continueAllowed;
    public GulosTale midlet = null;

    // Control & menu control
    public short gamePhase = 3;

    // World Nr
    public byte world = 0;

    // Selected difficulty
    public byte difficultyChoice = 0;

    // Level number
    public int levelIndex = 0;

    public Graphics graphics;

    // timer (animation)
    public int frameCount = 0;
    public int frameDelta = 0;
    public boolean animating = false;
    public int animOffset = 0;
    public int animTimer2 = 0;

    public boolean firstRun = true;

    // Fonts
    Font smallFont = null;
    Font hudFont = null;
    Font titleFont = null;

    short menuPhase;
    short cursorIndex2;
    short menuDelay;

    // Images
    Image[] sprites;

    public Localization textRenderer;

    private void paintMenuScreen() {
        graphics.setFont(hudFont);
        int lineHeight = hudFont.getHeight() + textRenderer.lineSpacing;
        if (menuPhase == 2) {
            requestTrack(21, 1);
            if (!animating) {
                // scrolling background tiles
                for (int row = -1; row < 7; row++) {
                    graphics.drawImage(sprites[14], animOffset - 32, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 0 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 32 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 64 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 96 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 128 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(sprites[14], 160 + animOffset, row * 32 + animOffset, Graphics.TOP | Graphics.LEFT);
                    animTimer2 += frameDelta;
                    if (animTimer2 >= 500) {
                        animTimer2 -= 500;
                        animOffset++;
                        if (animOffset >= 32) {
                            animOffset = 0;
                        }
                    }
                }
                // panel background
                for (int row = 0; row < 5; row++) {
                    for (int col = 0; col < 5; col++) {
                        graphics.drawImage(sprites[18], 5 + col * 32, 21 + row * 32, Graphics.TOP | Graphics.LEFT);
                    }
                }
                // panel borders
                graphics.drawImage(sprites[6], 5, 12, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[6], 5, 102, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[6], 5, 167, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[7], 5, 22, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[7], 155, 22, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[8], 5, 112, Graphics.TOP | Graphics.LEFT);
                graphics.drawImage(sprites[8], 155, 112, Graphics.TOP | Graphics.LEFT);
                // level statistics: black shadow first, then white text
                if (hardMode) {
                    graphics.setColor(0);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(29)).append(timeGoal / 60).append(":")
                            .append((timeGoal - timeGoal / 60 * 60) / 10).append((timeGoal - timeGoal / 60 * 60) % 10).toString(), 38, 37, 20);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(33)).append(elapsedTime / 60).append(":")
                            .append((elapsedTime - elapsedTime / 60 * 60) / 10).append((elapsedTime - elapsedTime / 60 * 60) % 10).toString(), 38,
                            22 + lineHeight + 15, 20);
                    if (elapsedTime < timeGoal) {
                        if (elapsedTime < bestTimes[levelIndex]) {
                            textRenderer.drawText(23, 38, 22 + lineHeight * 2 + 15, 20);
                        } else {
                            textRenderer.drawText(27, 38, 22 + lineHeight * 2 + 15, 20);
                        }
                    } else {
                        textRenderer.drawText(28, 38, 22 + lineHeight * 2 + 15, 20);
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(29)).append(timeGoal / 60).append(":")
                            .append((timeGoal - timeGoal / 60 * 60) / 10).append((timeGoal - timeGoal / 60 * 60) % 10).toString(), 37, 36, 20);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(33)).append(elapsedTime / 60).append(":")
                            .append((elapsedTime - elapsedTime / 60 * 60) / 10).append((elapsedTime - elapsedTime / 60 * 60) % 10).toString(), 37,
                            21 + lineHeight * 1 + 15, 20);
                    if (elapsedTime < timeGoal) {
                        if (elapsedTime < bestTimes[levelIndex]) {
                            textRenderer.drawText(23, 37, 21 + lineHeight * 2 + 15, 20);
                        } else {
                            textRenderer.drawText(27, 37, 21 + lineHeight * 2 + 15, 20);
                        }
                    } else {
                        textRenderer.drawText(28, 37, 21 + lineHeight * 2 + 15, 20);
                    }
                } else if (difficultyChoice == 5) {
                    graphics.setColor(0);
                    textRenderer.drawText(15, 37, lineHeight * 0 + 22 + 15, 20);
                    textRenderer.drawText(16, 37, lineHeight * 1 + 22 + 15, 20);
                    textRenderer.drawText(18, 37, lineHeight * 2 + 22 + 15, 20);
                    graphics.setColor(16777215);
                    textRenderer.drawText(15, 37, lineHeight * 0 + 21 + 15, 20);
                    textRenderer.drawText(16, 37, lineHeight * 1 + 21 + 15, 20);
                    textRenderer.drawText(18, 37, lineHeight * 2 + 21 + 15, 20);
                } else {
                    graphics.setColor(0);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(32)).append(moveGoal).append(".").toString(), 34, 34,
                            20);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(31)).append(mode).append(".").toString(), 34,
                            19 + lineHeight * 1 + 15, 20);
                    if (mode >= moveGoal) {
                        if (mode > bestMoves[levelIndex]) {
                            textRenderer.drawText(24, 34, 19 + lineHeight * 2 + 15, 20);
                        } else {
                            textRenderer.drawText(27, 34, 19 + lineHeight * 2 + 15, 20);
                        }
                    } else {
                        textRenderer.drawText(28, 34, 19 + lineHeight * 2 + 15, 20);
                    }
                    graphics.setColor(16777215);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(32)).append(moveGoal).append(".").toString(), 33, 33,
                            20);
                    graphics.drawString(new StringBuffer().append(textRenderer.getText(31)).append(mode).append(".").toString(), 33,
                            18 + lineHeight * 1 + 15, 20);
                    if (mode >= moveGoal) {
                        if (mode > bestMoves[levelIndex]) {
                            textRenderer.drawText(24, 33, 18 + lineHeight * 2 + 15, 20);
                        } else {
                            textRenderer.drawText(27, 33, 18 + lineHeight * 2 + 15, 20);
                        }
                    } else {
                        textRenderer.drawText(28, 33, 18 + lineHeight * 2 + 15, 20);
                    }
                }
                // menu entries
                graphics.setFont(smallFont);
                int itemHeight = smallFont.getHeight() + textRenderer.lineSpacing;
                graphics.setColor(0);
                textRenderer.drawText(26, 46, 122, 20);
                if (cursorIndex2 == 0) {
                    graphics.setColor(16580352);
                } else {
                    graphics.setColor(16777215);
                }
                textRenderer.drawText(26, 46, 122, 20);
                if (cursorIndex2 == 1) {
                    graphics.setColor(16580352);
                } else {
                    graphics.setColor(16777215);
                }
                if (world == 1) {
                    textRenderer.drawText(8, 46, 107 + itemHeight + 15, 20);
                } else {
                    textRenderer.drawText(22, 46, 107 + itemHeight + 15, 20);
                }
                itemHeight--;
                graphics.drawImage(sprites[5], 34, 125 + cursorIndex2 * itemHeight + 2, Graphics.TOP | Graphics.LEFT);
                return;
            }
            firstRun = true;
            if (cursorIndex2 == 0) {
                playerX = enemyTotal << 16;
                playerY = bossTimer << 16;
                centerView(enemyTotal, bossTimer);
                resetLevelState();
                gamePhase = 7;
            } else {
                if (hardMode) {
                    int tempCounter = 0;
                    for (int level = 0; level < 5; level++) {
                        if (bestTimes[(world - 1) * 6 + level] > -1) {
                            tempCounter++;
                        }
                    }
                    if (tempCounter == 4 && !bonusUnlocked) {
                        gamePhase = 8;
                        firstRun = false;
                        return;
                    }
                    loadLevel((world - 1) * 6);
                    gamePhase = 7;
                    return;
                }
                cursorIndex2 = 0;
                // test passed?
                if (!continueAllowed && world == 3 && difficultyChoice == 4 && bestMoves[16] >= GulosTale.levelStats[16][5]) {
                    continueAllowed = true;
                    midlet.saveGame();
                    gamePhase = 5;
                } else {
                    loadLevel((world - 1) * 6);
                    gamePhase = 7;
                }
            }
        } else if (menuPhase == 3) {
            requestTrack(6, 0);
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 204);
            if (animating) {
                // animation
                animOffset = (int) System.currentTimeMillis() - animTimer2;
                if (animOffset < 1000) {
                    if (frameCount % 2 == 0) {
                        graphics.drawImage(sprites[17], 0, 4, 20);
                    } else {
                        graphics.drawImage(sprites[16], 0, 4, 20);
                        drawFrame(sprites[13], 64, 21, 0, 47, 23);
                    }
                } else {
                    graphics.drawImage(sprites[16], 0, 4, 20);
                    if (animOffset < 1700) {
                        drawFrame(sprites[13], 64, 21, 0, 47, 23);
                    } else if (animOffset < 1900) {
                        drawFrame(sprites[13], 64, 21, 1, 47, 23);
                    } else if (animOffset < 2100) {
                        drawFrame(sprites[13], 64, 21, 2, 47, 23);
                    } else if (animOffset < 2300) {
                        drawFrame(sprites[13], 64, 21, 1, 47, 23);
                    } else if (animOffset < 2500) {
                        drawFrame(sprites[13], 64, 21, 2, 47, 23);
                    } else if (animOffset < 2700) {
                        drawFrame(sprites[13], 64, 21, 3, 47, 23);
                    } else if (animOffset < 3500) {
                        if (frameCount % 4 < 2) {
                            drawFrame(sprites[13], 64, 21, 4, 47, 23);
                        } else {
                            drawFrame(sprites[13], 64, 21, 5, 47, 23);
                        }
                    } else {
                        firstRun = true;
                        if (cursorIndex2 == 0) {
                            playerX = enemyTotal << 16;
                            playerY = bossTimer << 16;
                            centerView(enemyTotal, bossTimer);
                            resetLevelState();
                            gamePhase = 7;
                        } else if (world == 1) {
                            cursorIndex2 = 1;
                            menuDelay = 8;
                            menuPhase = 0;
                            gamePhase = 3;
                        } else {
                            loadLevel((world - 1) * 6);
                            gamePhase = 7;
                        }
                    }
                }
            } else {
                graphics.drawImage(sprites[17], 0, 4, 20);
            }
            graphics.setFont(titleFont);
            drawTextShadow(218, 88 - titleFont.stringWidth(textRenderer.getText(218)) / 2 - 10, 112);
            graphics.setFont(smallFont);
            int height = smallFont.getHeight();
            if (cursorIndex2 == 0) {
                graphics.setColor(16580352);
                textRenderer.drawText(26, 40, 200 - 2 * height - 5, 20);
                graphics.setColor(16777215);
                if (world != 1) {
                    textRenderer.drawText(22, 40, 200 - height - 5, 20);
                } else {
                    textRenderer.drawText(46, 40, 200 - height - 5, 20);
                }
            } else {
                graphics.setColor(16777215);
                textRenderer.drawText(26, 40, 200 - 2 * height - 5, 20);
                graphics.setColor(16580352);
                if (world != 1) {
                    textRenderer.drawText(22, 40, 200 - height - 5, 20);
                } else {
                    textRenderer.drawText(46, 40, 200 - height - 5, 20);
                }
            }
            graphics.drawImage(sprites[5], 30, 200 - (2 - cursorIndex2) * height, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void paintIntro() {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 176, 204);

        animTimer2 += frameDelta;
        graphics.drawImage(sprites[2], 22, 87, Graphics.TOP | Graphics.LEFT);

        if (animTimer2 > 2000) {
            requestTrack(21, 1);
            handleSelect();
        }
    }

    private void updateFall() {

        velocityY -= 39 * frameDelta;

        playerY -= velocityY * frameDelta;
        if (facing == 1) {
            playerX -= 1310 * frameDelta * 2;
        } else {
            playerX += 1310 * frameDelta * 2;
        }

        // Check falling
        if (playerY >> 16 > baseY + 204 + 25) {
            firstRun = true;
            mode = 0;
            animating = false;
            animTimer2 = 0;
            cursorIndex2 = 0;
            menuDelay = 2;
            menuPhase = 3;
            gamePhase = 6;
        }
    }

    private void onTaleFinished() {
        if (midlet.loadGame()) {
            firstRun = true;
            Thread.yield();
            if (world == 1) {
                loadLevel(1);
            } else {
                loadLevel((world - 1) * 6);
            }
            gamePhase = 7;
        }
    }

    private void startLevel(byte pWorld, byte pLevel) {
        for (int i = 0; i < GulosTale.levelStats.length; i++) {
            bestMoves[i] = -1;
            bestTimes[i] = -1;
        }
        continueAllowed = false;
        world = pWorld;
        difficultyChoice = -1;
        loadLevel((world - 1) * 6 + pLevel);
    }

}
