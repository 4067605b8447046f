import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas
    implements Runnable
{
    int coinYOffset = -1;
    public int playerX;
    public int playerY;
    public short facing;
    public short state;
    public int stateTimer;
    public short actionType;
    public short animFrame;
    public short ammo;
    public int coinCount2;
    public int coinUnits;
    public int hitCount;
    public byte mode;
    public int flashTimer;
    public boolean blinkVisible;
    public boolean fire;
    public int fireFrame;
    public boolean hit;
    public boolean flashing;
    public boolean finished;
    public boolean hardMode;
    public short ammo2;
    public short countdown;
    public short counters[];
    public short cursorIndex;
    public int introFrame;
    public int creditStep;
    public int mapWidth;
    public int mapHeight;
    public short bgIndex;
    public int imageIndex;
    public short startY;
    public int endX;
    public int endY;
    public int hor[][];
    public int hazards2[][];
    public int sprites2[][];
    public int enemies[][];
    public int hazards[][];
    public int effects[][];
    public byte bestMoves[];
    public int bestTimes[];
    public boolean bonusUnlocked = false;
    public int clipLeft;
    public int clipRight;
    public short effectsLevel;
    public short focusIndex = 0;
    public static int bases[][];
    public static int buttons[];
    public static int debris[][];
    public static int coins[][];
    public static long coinStates[][];
    private int activeHazard;
    private int targetX;
    private int climbProgress;
    private boolean autoFireOn;
    private short inputDir;
    private short selectedFlags;
    public int progressIndex;
    private short shotTimer;
    private int shotX;
    private int shotY;
    private short lastDirection;
    private short aimDirection;
    public short activeParticles = 0;
    private int buffs[][];
    public boolean continueAllowed;
    public GulosTale midlet = null;
    public byte world = 0;
    public byte difficultyChoice = 0;
    public int levelIndex = 0;
    public Graphics g;
    public int maxTime = 0;
    public int counter = 0;
    public long clock = 0L;
    public int frameDelta = 0;
    public int animOffset = 0;
    public int animTimer2 = 0;
    public boolean firstRun =  true;
    Font smallFont = null, titleFont = null;
    Image sprites[];
    public short currentCell = 0;
    public Localization textRenderer;
    
    
    
    private void drawScene() {
        try {
            if (ammo > 0) {
                updateCamera();
            }
            
            int paralaxX = 0;
            int paralaxY = 0;
            
            if (mapWidth > 176) {
                paralaxX = 0 - 4 * (endX * 100 / (mapWidth - 176)) / 100;
            }
            
            if (mapHeight > 204) {
                paralaxY = 0 - 36 * (endY * 100 / (mapHeight - 204)) / 100;
            }
            
            g.drawImage(sprites[imageIndex], paralaxX, paralaxY, g.TOP | g.LEFT);
            
            for (int i = 0; i < hor.length; ++i){
                if ((hor[i][3] & (1 << currentCell)) != 0) {
                    if (hor[i][0] <= endX + 176 && hor[i][0] + hor[i][2] >= endX && hor[i][1] <= endY + 204 && hor[i][1] + 30 >= endY) {
                        clipLeft = 0;
                        clipRight = 0;
                        if (hor[i][2] <= 30) {
                            drawTiledImage(sprites[50], hor[i][0] - endX, hor[i][1] - endY, 3 + startY * 4, 30, 30);
                        } else {
                            if (hor[i][0] < endX - 30) {
                                clipLeft = endX - 30 - hor[i][0];
                            } else {
                                drawTiledImage(sprites[50], hor[i][0] - endX, hor[i][1] - endY, 0 + startY * 4, 30, 30);
                            }
                            if (hor[i][0] + hor[i][2] > endX + 176 + 30) {
                                clipRight = hor[i][0] + hor[i][2] - (endX + 176 + 30);
                            }
                            if (hor[i][2] > 30) {
                                int xCount = hor[i][2] - 30 - (clipRight - clipRight % 30);
                                int startXCount = 30 + (clipLeft - clipLeft % 30);
                                for (int x = startXCount; x < xCount; x += 30) {
                                    if (xCount - x > 90) {
                                        drawTiledImage(sprites[51], hor[i][0] + x - endX, hor[i][1] - endY, startY, 90, 30);
                                        x += 60;
                                    } else {
                                        drawTiledImage(sprites[50], hor[i][0] + x - endX, hor[i][1] - endY, 2 + startY * 4, 30, 30);
                                    }
                                }
                            }
                            if (clipRight == 0) {
                                drawTiledImage(sprites[50], hor[i][0] + hor[i][2] - 30 - endX, hor[i][1] - endY, 1 + startY * 4, 30, 30);
                            }
                        }
                    }
                }
            }
            for (int i = 0; i < sprites2.length; ++i) {
                if (sprites2[i] != null) {
                    // Visibility Check: Only render if on screen
                    if ((sprites2[i][1] + 12 >= endY && sprites2[i][1] - 12 <= endY + 204) && (sprites2[i][3] & 1) != 0) {
                        if (sprites2[i][2] == 6) {
                            drawTiledImage(sprites[20], sprites2[i][0] - 12 - endX, sprites2[i][1] - 12 - endY, (counter >> 2) % 4, 24, 24);
                            if (counter % 13 > 9) {
                                drawTiledImage(sprites[67], sprites2[i][0] - 12 - endX + 1, sprites2[i][1] - 12 - endY + 3, counter % 2, 12, 12);
                            }
                            if (counter % 9 > 5) {
                                drawTiledImage(sprites[67], sprites2[i][0] - 12 - endX + 9, sprites2[i][1] - 12 - endY + 19, counter % 2, 12, 12);
                            }
                            if (counter % 17 > 13) {
                                drawTiledImage(sprites[67], sprites2[i][0] - 12 - endX + 21, sprites2[i][1] - 12 - endY + 10, counter % 2, 12, 12);
                            }
                        } else {
                            if (sprites2[i][2] == 5) {
                                drawTiledImage(sprites[42], sprites2[i][0] - 12 - endX, sprites2[i][1] - 12 - endY, 0, 24, 24);
                            } else {
                                int buff = 0;
                                if ((buff = (counter >> 2) % 4) == 3) {
                                    buff = 1;
                                }
                                drawTiledImage(sprites[26], sprites2[i][0] - 12 - endX, sprites2[i][1] - 12 - endY, sprites2[i][2] + buff * 4, 24, 24);
                            }
                        }
                    }
                }
            }

            // Coins / Collectibles Rendering
            for (int i = 0; i < coins.length; ++i) {
                if (coins[i][3] == 1) {
                    // Visibility Check
                    if ((coins[i][1] + 12 >= endY && coins[i][1] - 12 <= endY + 204) && coinStates[i][1] != 0) {
                        int buff = (counter >> 2) % 4;
                        if (buff == 3) {
                            buff = 1;
                        }
                        drawTiledImage(sprites[26], coins[i][0] - 12 - endX, coins[i][1] - 12 - endY + coinYOffset, coins[i][2] + buff * 4, 24, 24);
                    }
                    // Blinking with a shrinking interval
                    if (clock >= coinStates[i][2]) {
                        coinStates[i][0] -= 33L;
                        coinStates[i][1] = coinStates[i][1] == 0 ? 1 : 0;
                        coinStates[i][2] = clock + coinStates[i][0];
                    }
                    if (coinStates[i][0] <= 0L) {
                        coinStates[i][1] = 1L;
                        coinStates[i][0] = 0L;
                    }
                }
            }

            for (int i = 0; i < this.hazards2.length; ++i) {
            switch (hazards2[i][3]) {
                case 1:
                    for (int j = 0; j < hazards2[i][2]; j += 30) {
                        g.drawImage(sprites[53], hazards2[i][0] + j - endX, hazards2[i][1] + (hazards2[i][7] >> 16) - endY, g.TOP | g.LEFT);
                    }
                    break;
                case 2:
                    for (int j = 0; j < hazards2[i][2]; j += 30) {
                        g.drawImage(sprites[53], hazards2[i][0] + (hazards2[i][7] >> 16) + j - endX, hazards2[i][1] - endY, g.TOP | g.LEFT);
                    }
                    break;
                case 3:
                    if (hazards2[i][0] <= endX + 176 && hazards2[i][0] + hazards2[i][2] >= endX && hazards2[i][1] <= endY + 204 && hazards2[i][1] + hazards2[i][4] >= endY) {
                        if (activeHazard == i) {
                            climbProgress += 796 * frameDelta;
                            int climbOffset;
                            if (climbProgress >= 65536 && climbProgress <= 131072) {
                                climbOffset = 10;
                            } else {
                                climbOffset = 6;
                            }
                            for (int j = 0; j < hazards2[i][4]; j += 30) {
                                for (int k = 0; k < hazards2[i][2]; k += 30) {
                                    int distance = Math.abs(targetX - (hazards2[i][0] + k));
                                    if (distance == 0) {
                                        g.drawImage(sprites[48], hazards2[i][0] + k - endX, hazards2[i][1] + j - endY - climbOffset, g.TOP | g.LEFT);
                                    } else if (distance == 30) {
                                        g.drawImage(sprites[48], hazards2[i][0] + k - endX, hazards2[i][1] + j - endY - (climbOffset / 2), g.TOP | g.LEFT);
                                    } else {
                                        g.drawImage(sprites[48], hazards2[i][0] + k - endX, hazards2[i][1] + j - endY, g.TOP | g.LEFT);
                                    }
                                }
                            }
                            if (climbProgress >= 196608) {
                                activeHazard = -1;
                            }
                        } else {
                            for (int j = 0; j < hazards2[i][4]; j += 30) {
                                for (int k = 0; k < hazards2[i][2]; k += 30) {
                                    g.drawImage(sprites[48], hazards2[i][0] + k - endX, hazards2[i][1] + j - endY, g.TOP | g.LEFT);
                                }
                            }
                        }
                    }
                    break;
                case 5:
                    if (hazards2[i][0] <= endX + 176 && hazards2[i][0] + 30 >= endX && hazards2[i][1] <= endY + 204 && hazards2[i][1] + 30 >= endY) {
                        if (hazards2[i][6] == 0) {
                            drawTiledImage(sprites[49], hazards2[i][0] - endX, hazards2[i][1] - endY, 0, 30, 30);
                        }
                    }
                    break;
                case 6:
                    if (hazards2[i][0] <= endX + 176 && hazards2[i][0] + 30 >= endX && hazards2[i][1] <= endY + 204 && hazards2[i][1] + 30 >= endY) {
                        int frameIdx = hazards2[i][7] / 65536;
                        if (frameIdx <= 2) {
                            drawTiledImage(sprites[54], hazards2[i][0] - endX, hazards2[i][1] - endY, frameIdx, 30, 30);
                            if (hazards2[i][7] > 0 && hazards2[i][7] < 196608) {
                                hazards2[i][7] += 786 * frameDelta;
                            }
                        }
                    }
                    break;
                case 7:
                    if (hazards2[i][0] <= endX + 176 && hazards2[i][0] + 30 >= endX && hazards2[i][1] <= endY + 204 && hazards2[i][1] + 30 >= endY) {
                        drawTiledImage(sprites[55], hazards2[i][0] - endX, hazards2[i][1] - endY, hazards2[i][7], 30, 30);
                    }
                    break;
                }
            }
            // Enemies Rendering
            for (int i = 0; i < this.enemies.length; ++i) {
                if ((enemies[i][6] & 1) != 0 && (enemies[i][6] & 4) == 0) {
                    // Visibility Check
                    if (enemies[i][9] + 12 >= endY && enemies[i][9] - 12 <= endY + 204) {
                        if ((enemies[i][6] & 8) == 0) {
                            if (enemies[i][2] == 7) {
                                if (enemies[i][7] > -1) {
                                    if (enemies[i][7] < 100 && enemies[i][7] > 0) {
                                        enemies[i][10] = 65536;
                                    } else if (enemies[i][7] >= 100 && enemies[i][7] < 200) {
                                        enemies[i][10] = 262144;
                                    } else if ((enemies[i][7] >= 700 && enemies[i][7] < 800) || (enemies[i][7] >= 900 && enemies[i][7] < 1000)) {
                                        enemies[i][10] = 262144;
                                    } else if (enemies[i][7] >= 800 && enemies[i][7] < 900) {
                                        enemies[i][10] = 65536;
                                    } else {
                                        enemies[i][10] = 0;
                                    }
                                } else if (enemies[i][14] > 0) {
                                    enemies[i][10] = 131072;
                                } else {
                                    enemies[i][10] = 0;
                                }
                                
                                if ((enemies[i][3] & 1) != 0) {
                                    drawTiledImage(sprites[39], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY, enemies[i][10] >> 16, 24, 26);
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY - 4 - ((enemies[i][10] >> 16 == 2) ? 3 : 0) + ((enemies[i][14] <= 0 && enemies[i][7] <= -1) ? (enemies[i][14] / 2000 - 4) : 0), (enemies[i][10] >> 16 == 2) ? 2 : 0, 24, 24);
                                } else {
                                    drawTiledImage(sprites[39], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY, nextFrame(enemies[i][10] >> 16) + 5, 24, 26);
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY - 4 - ((enemies[i][10] >> 16 == 2) ? 3 : 0) + ((enemies[i][14] <= 0 && enemies[i][7] <= -1) ? (enemies[i][14] / 2000 - 4) : 0), ((enemies[i][10] >> 16 == 2) ? 2 : 0) + 5, 24, 24);
                                }
                            } else {
                                if ((enemies[i][3] & 1) != 0) {
                                    drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY, nextFrame(enemies[i][10] >> 16), 24, 25);
                                } else {
                                    drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY, nextFrame(enemies[i][10] >> 16) + 4, 24, 25);
                                }
                            }
                        } else {
                            if ((enemies[i][3] & 1) != 0) {
                                drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY, 3, 24, 25);
                                if (enemies[i][2] == 7) {
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - endX + (enemies[i][14] / 1500 - 2), enemies[i][9] - 25 - endY + (enemies[i][14] / 1500 - 6), 4, 24, 24);  
                                }
                            } else {
                                drawTiledImage(sprites[32 + enemies[i][2]], enemies[i][8] - 12 - endX, enemies[i][9] - 25 - endY, 3 + ((enemies[i][2] == 7) ? 5 : 4), 24, 25);
                                if (enemies[i][2] == 7) {
                                    drawTiledImage(sprites[40], enemies[i][8] - 12 - endX - (enemies[i][14] / 1500 - 2), enemies[i][9] - 25 - endY + (enemies[i][14] / 1500 - 6), 9, 24, 24);  
                                }
                            }
                        }
                    }
                }
            }

            if (this.effectsLevel > 0) {
                for (int i = 0; i < this.effects.length; ++i) {
                    if (effects[i][2] == 1) {
                        drawTiledImage(sprites[41], (effects[i][0] >> 16) - 12 - endX, (effects[i][1] >> 16) - 25 - endY, nextFrame(effects[i][4] >> 16), 24, 25);
                    }
                }
            }            
            
            checkTriggers();
            int optimizedHazardIndex = -1; // option box is drawn after the loop

            for (int i = 0; i < hazards.length; ++i) {
                if ((hazards[i][4] & 1) != 0) {
                    // Visibility Check
                    if (hazards[i][0] <= endX + 176 && hazards[i][0] + hazards[i][2] >= endX && hazards[i][1] <= endY + 204 && hazards[i][1] + 30 >= endY) {
                        if (hazards[i][2] <= 30) {
                            drawTiledImage(sprites[52], hazards[i][0] - endX, hazards[i][1] - endY, 3, 30, 30);
                        } else {
                            drawTiledImage(sprites[52], hazards[i][0] - endX, hazards[i][1] - endY, 0, 30, 30);
                            if (hazards[i][2] > 30) {
                                for (int dx = 30; dx < hazards[i][2] - 30; dx += 30) {
                                    drawTiledImage(sprites[52], hazards[i][0] + dx - endX, hazards[i][1] - endY, 2, 30, 30);
                                }
                            }
                            drawTiledImage(sprites[52], hazards[i][0] + hazards[i][2] - 30 - endX, hazards[i][1] - endY, 1, 30, 30);
                        }
                    }
                } else if ((hazards[i][4] & 4) != 0) {
                    // Visibility Check
                    if (hazards[i][0] <= endX + 176 && hazards[i][0] + 30 >= endX && hazards[i][1] <= endY + 204 && hazards[i][1] + 60 >= endY) {
                        if (difficultyChoice == 0) {
                            progressIndex = (world - 1) * 6 + hazards[i][5];
                            
                            if (hazards[i][5] != 5 || (this.bonusUnlocked && hazards[i][5] == 5)) {
                                drawTiledImage(this.sprites[68], hazards[i][0] - endX, hazards[i][1] - endY,
                                     this.bestMoves[progressIndex] < GulosTale.levelStats[progressIndex][5] ? 0 : 1, 40, 60);
                            }
                            
                            if (this.autoFireOn && inputDir == hazards[i][5] && selectedFlags == hazards[i][4]) {
                                if (hazards[i][5] == 5) {
                                    if (this.bonusUnlocked) {
                                        if (this.bestMoves[progressIndex] > 0) {
                                             drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, this.textRenderer.getString(15), this.textRenderer.getString(16));
                                        } else {
                                             drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, this.textRenderer.getString(19), this.textRenderer.getString(20));
                                        }
                                    }
                                } else {
                                    if (this.bestMoves[progressIndex] < GulosTale.levelStats[progressIndex][5]) {
                                        drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, new StringBuffer().append(this.textRenderer.getString(34)).append(GulosTale.levelStats[progressIndex][5]).toString(), this.textRenderer.getString(35));
                                    } else if (this.bestMoves[progressIndex] >= 20 && this.continueAllowed) {
                                        if (this.bestTimes[progressIndex] == -1) {
                                            drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, this.textRenderer.getString(36), new StringBuffer().append(this.textRenderer.getString(37)).append(GulosTale.levelStats[progressIndex][6] / 60).append(":").append((GulosTale.levelStats[progressIndex][6] - GulosTale.levelStats[progressIndex][6] / 60 * 60) / 10).append((GulosTale.levelStats[progressIndex][6] - GulosTale.levelStats[progressIndex][6] / 60 * 60) % 10).toString());
                                        } else {
                                            drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, this.textRenderer.getString(36), new StringBuffer().append(this.textRenderer.getString(38)).append((this.bestTimes[progressIndex]) / 60).append(":").append(((this.bestTimes[progressIndex]) - (this.bestTimes[progressIndex]) / 60 * 60) / 10).append(((this.bestTimes[progressIndex]) - (this.bestTimes[progressIndex]) / 60 * 60) % 10).toString());
                                        }
                                    } else {
                                        drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, this.textRenderer.getString(39), new StringBuffer().append(this.textRenderer.getString(40)).append(this.bestMoves[progressIndex]).append(".").toString());
                                    }
                                }
                            }
                        } else {
                            drawTiledImage(this.sprites[68], hazards[i][0] - endX, hazards[i][1] - endY, 0, 40, 60);
                            if (this.autoFireOn && inputDir == hazards[i][5] && selectedFlags == hazards[i][4]) {
                                if (world == 1) {
                                    drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, this.textRenderer.getString(41), this.textRenderer.getString(42));
                                } else {
                                    drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, this.textRenderer.getString(49), this.textRenderer.getString(50));
                                }
                            }
                        }
                    }
                } else if ((hazards[i][4] & 8) != 0){
                     // Visibility Check
                     if (hazards[i][0] <= endX + 176 && hazards[i][0] + 30 >= endX && hazards[i][1] <= endY + 204 && hazards[i][1] + 60 >= endY) {
                        drawTiledImage(this.sprites[68], hazards[i][0] - endX, hazards[i][1] - endY, 2, 40, 60);
                        if (this.autoFireOn && inputDir == hazards[i][5] && selectedFlags == hazards[i][4]) {
                            drawTooltip(hazards[i][0] - endX, hazards[i][1] - endY, new StringBuffer().append(this.textRenderer.getString(51)).append(hazards[i][5] - 1).append("?").toString(), this.textRenderer.getString(233));
                        }
                     }
                } else if ((hazards[i][4] & 16) != 0) {
                    if (hazards[i][0] <= endX + 176 && hazards[i][0] + 48 >= endX && hazards[i][1] <= endY + 204 && hazards[i][1] + 48 >= endY) {
                       if (this.autoFireOn && inputDir == hazards[i][5] && selectedFlags == hazards[i][4]) {
                            optimizedHazardIndex = i;
                       }
                    }
                }
            }
            
            if (optimizedHazardIndex != -1) {
               drawOptionBox(hazards[optimizedHazardIndex][0] - endX, (playerY >> 16) - endY - 40, 
                             GulosTale.animIds[inputDir][0], GulosTale.animIds[inputDir][1], GulosTale.animIds[inputDir][2], GulosTale.animIds[inputDir][3]);
            }

            for (int i = 0; i < 3; i++) {
                if (bases[i][3] > 0) {
                    if (bases[i][3] <= 65536 && counter % 2 != 1) {
                        if (bases[focusIndex][5] == -1) {
                            g.drawImage(sprites[60], bases[i][0] - endX, bases[i][1] - endY, g.TOP | g.LEFT);
                        } else {
                            g.drawImage(sprites[63], bases[i][0] - endX, bases[i][1] - endY, g.TOP | g.LEFT);
                        }
                    } else if(bases[i][4] == 3) {
                        int indexY = enemies[bases[i][5]][2];
                        if ((enemies[bases[i][5]][3] & 1) != 0) {
                            indexY = enemies[bases[i][5]][2] + 8;
                        }
                        drawTiledImage(sprites[21], bases[i][0] - endX, bases[i][1] - endY, indexY, 32, 32);
                    } else {
                        g.drawImage(sprites[56 + bases[i][4]], bases[i][0] - endX, bases[i][1] - endY, g.TOP | g.LEFT);
                    }
                } else {
                    if (bases[i][4] != 0) {
                        if (bases[i][4] < 6) {
                            if (bases[focusIndex][5] == -1) {
                                g.drawImage(sprites[61], bases[i][0] - endX - 9, bases[i][1] - endY - 9, g.TOP | g.LEFT);
                            } else {
                                g.drawImage(sprites[64], bases[i][0] - endX - 9, bases[i][1] - endY - 9, g.TOP | g.LEFT);
                            }
                            bases[i][4] = 6;
                        } else {
                            if (bases[focusIndex][5] == -1) {
                                g.drawImage(sprites[62], bases[i][0] - endX - 9, bases[i][1] - endY - 9, g.TOP | g.LEFT); 
                            } else{
                                g.drawImage(sprites[65], bases[i][0] - endX - 9, bases[i][1] - endY - 9, g.TOP | g.LEFT); 
                            }
                            bases[i][4] = 0;
                        }
                    }
                }
            }

            if (this.activeParticles > 0) {
                int j = 0;
                while (j < 9) {
                    if (buffs[j][5] == 1) {
                        drawTiledImage(this.sprites[49], (buffs[j][0] >> 16) - endX, (buffs[j][1] >> 16) - endY, (j % 3) + 1, 30, 30);
                    }
                    ++j;
                }
            }            
            
            if (buttons[2] > -1) {
                drawTiledImage(sprites[30], buttons[0] - endX, buttons[1] - endY, buttons[2] >> 16, 36, 36);
            }

            // Debris
            for (int i = 0; i < 3; i++) {
                if (debris[i][2] > 0 && (debris[i][2] > 2000 || counter % 2 == 1)) {
                    // Draw with appropriate image based on type (debris[i][4])
                    if (debris[i][4] == 0) {
                        drawTiledImage(sprites[46], debris[i][0] - endX, debris[i][1] - endY, debris[i][3], 9, 15);
                    } else {
                        drawTiledImage(sprites[44], debris[i][0] - endX, debris[i][1] - endY, debris[i][3], 15, 24);
                    }
                    debris[i][3] = 1 - debris[i][3];  // Toggle frame between 0 and 1
                }
            }


            if (state != 9 && state != 8) {
                if (flashTimer > 0) {
                    blinkVisible = fire ? true : !blinkVisible;
                } else {
                    blinkVisible = true;
                }
                if (this.hit) {
                    if (facing == 1) {
                        this.drawTiledImage(this.sprites[29], (this.playerX >> 16) - 15 - this.endX - 5, (this.playerY >> 16) - 30 - this.endY - 5, 0, 46, 47);
                    } else {
                        this.drawTiledImage(this.sprites[29], (this.playerX >> 16) - 15 - this.endX - 7, (this.playerY >> 16) - 30 - this.endY - 7, 1, 46, 47);
                    }
                    this.hit = false;
                    if (this.cursorIndex == 0) {
                        if (facing == 1) {
                            this.introFrame = (this.playerX >> 16) - 15 - 4;
                        } else {
                            this.introFrame = (this.playerX >> 16) - 15 + 4;
                        }
                        this.creditStep = (this.playerY >> 16) - 30 - 9;
                        this.cursorIndex = 1;
                    }
                } else if (blinkVisible) {

                    if (facing == 1) {
                        drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.endX, (this.playerY >> 16) - 30 - this.endY, (this.stateTimer >> 16) % this.actionType + this.animFrame, 30, 30);
                    } else {
                        drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.endX, (this.playerY >> 16) - 30 - this.endY, (this.stateTimer >> 16) % this.actionType + this.animFrame + 15, 30, 30);
                    }
                    if (flashing) {
                        this.flashing = false;
                        this.hit = true;
                    }
                }

                if (fire) {
                    drawTiledImage(sprites[31], (playerX >> 16) - 15 - endX - 9, (playerY >> 16) - 30 - endY - 7, fireFrame % 4, 48, 47);
                    ++fireFrame;
                }

                if (shotTimer <= 0 && ammo2 <= 0) {

                    if (aimDirection > -1) {
                        if (aimDirection == 0) {
                            g.drawImage(sprites[57], (shotX >> 16) -  endX, (shotY >> 16) - endY, g.TOP | g.LEFT);
                            aimDirection = 1;
                        } else {
                            if (lastDirection == 1) {
                                drawTiledImage( this.sprites[66], (shotX >> 16) -  endX - 18, (shotY >> 16) - endY - 9, aimDirection - 1, 38, 48);
                            } else {
                                drawTiledImage( this.sprites[66], (shotX >> 16) -  endX - 18, (shotY >> 16) - endY - 9, (aimDirection - 1) + 3, 38, 48);
                            }
                            if (aimDirection == 3) {
                                aimDirection = -1;
                            } else {
                                aimDirection++;
                            }
                        }
                    }
                } else {
                    if (countdown == 0) {
                        g.drawImage(sprites[58], (shotX >> 16) -  endX, (shotY >> 16) - endY, g.TOP | g.LEFT);
                    } else {
                        this.drawTiledImage(this.sprites[49], (shotX >> 16) - this.endX, (shotY >> 16) - this.endY, 0, 30, 30);
                    }
                }

                if (cursorIndex > 0) {
                    drawTiledImage(sprites[25], introFrame - endX, creditStep - endY, cursorIndex - 1, 24, 24);
                    ++cursorIndex;
                    if (cursorIndex > 5) {
                        cursorIndex = 0;
                    }
                }

            } else {
                switch (this.stateTimer >> 16) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (facing == 1) {
                            drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.endX, (this.playerY >> 16) - 30 - this.endY, 9 + (this.stateTimer >> 16), 30, 30);
                        } else {
                            drawTiledImage(this.sprites[28], (this.playerX >> 16) - 15 - this.endX, (this.playerY >> 16) - 30 - this.endY, 9 + (this.stateTimer >> 16) + 15, 30, 30);
                        }
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        drawTiledImage(this.sprites[69], (this.playerX >> 16) - 15 - this.endX - 6, (this.playerY >> 16) - 30 - this.endY - 6, -4 + (this.stateTimer >> 16), 48, 48);                    
                        break;
                    default:
                        break;
                }
            }
            

            if (difficultyChoice != 0 && world != 1) {
                g.drawImage(sprites[70], 73, 4, g.TOP | g.LEFT);
                coinUnits = coinCount2 % 10;
                hitCount = coinCount2 / 100;
                if (hitCount > 10) {
                    hitCount = 10;
                }
                if (!finished && coinCount2 <= 30 && clock % 500L >= 250L) {
                    drawTiledImage(sprites[24], 75, 15, hitCount, 10, 12);
                    drawTiledImage(sprites[24], 85, 15, (coinCount2 - hitCount * 100 - coinUnits) / 10, 10, 12);
                    drawTiledImage(sprites[24], 96, 15, coinUnits, 10, 12);
                    g.setFont(smallFont);
                    int boxH = smallFont.getHeight() + textRenderer.offset;
                    int tipW = textRenderer.stringWidth(smallFont, 21) + 3;
                    g.setClip(88 - tipW / 2 - 2, 30, 88 + tipW / 2 + 2, 24 + boxH + 2);
                    g.setColor(0xFF);
                    g.fillRect(88 - tipW / 2 - 2, 30, tipW + 4, boxH + 2);
                    g.setColor(0xFFFFFF);
                    g.drawRect(88 - tipW / 2 - 2, 30, tipW + 3, boxH + 1);
                    textRenderer.drawText(21, 88 - tipW / 2 + 2, 32, 20);                
                    g.setClip(0, 0, 176, 204);
                    if (30 == coinCount2) {
                        requestTrack(11, 1);
                    }                            
                } else {
                    drawTiledImage(sprites[23], 75, 15, hitCount, 10, 12);
                    drawTiledImage(sprites[23], 85, 15, (coinCount2 - hitCount * 100 - coinUnits) / 10, 10, 12);
                    drawTiledImage(sprites[23], 96, 15, coinUnits, 10, 12);
                }
            }


            final int messageY = 90;
            // Timed messages
            if (this.maxTime > 0) {
                if (difficultyChoice == 0) {
                    final int displayX = (176 - this.textRenderer.stringWidth(titleFont, 219) - 20) / 2;
                    drawLabelBox(219, displayX, messageY);
                    maxTime -= frameDelta / 2;
                } else {

                    animOffset += frameDelta * 10240;
                    if (animOffset > 6160384) {
                        animOffset = 6160384;
                    }                
                    if (this.maxTime > 2000) {
                        if (world == 1) {
                            int drawX = animOffset >> 16;
                            // Constrain X to prevent screen edge cutoff for longer string
                            int cutoff = textRenderer.stringWidth(titleFont, 221);
                            if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                            drawLabelBox(221, drawX - 45, messageY + 2);
                        } else {
                            int drawX = animOffset >> 16;
                            int cutoff = textRenderer.stringWidth(titleFont, 220);
                            if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                            drawLabelBox(220, drawX - 45, messageY + 2);
                            
                            // Trophy next to the text
                            int trophyY = ((animOffset >> 16) - 32) * 3 / 2;
                            drawTiledImage(sprites[47], 114, trophyY, (difficultyChoice - 1) % 5, 30, 34);
                        }
                    } else {
                        if (this.maxTime % 400 > 200) {
                            if (world == 1) {
                                int drawX = animOffset >> 16;
                                int cutoff = textRenderer.stringWidth(titleFont, 221);
                                if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                                drawLabelBox(221, drawX - 45, messageY + 2);
                            } else {
                                int drawX = animOffset >> 16;
                                int cutoff = textRenderer.stringWidth(titleFont, 220);
                                if (drawX > 140 - cutoff) drawX = 140 - cutoff;
                                drawLabelBox(220, drawX - 45, messageY + 2);
                                
                                // Draw Trophy
                                int trophyY = ((animOffset >> 16) - 32) * 3 / 2;
                                drawTiledImage(sprites[47], 114, trophyY, (difficultyChoice - 1) % 5, 30, 34);
                            }
                        }                    
                    }

                }
                maxTime -= frameDelta;
                if (maxTime < 0) {
                    maxTime = 0;
                }
            }
        
            
            // HUD Drawing

            if (difficultyChoice != 0) {
                g.drawImage(sprites[27], 111, 1, g.TOP | g.LEFT);
                if (mode >= bgIndex && world != 1 &&  bgIndex != 0) {
                    if (this.animTimer2 <= 3000 && firstRun == false) {
                        this.animTimer2 += this.frameDelta;
                        if (clock % 500L < 250L) {
                            drawTiledImage(this.sprites[24], 114, 5, mode / 10, 10, 12);
                            drawTiledImage(this.sprites[24], 124, 5, mode % 10, 10, 12);                        
                        } else {
                            drawTiledImage(this.sprites[23], 114, 5, mode / 10, 10, 12);
                            drawTiledImage(this.sprites[23], 124, 5, mode % 10, 10, 12);
                        }                    
                    } else {
                        drawTiledImage(this.sprites[22], 114, 5, mode / 10, 10, 12);
                        drawTiledImage(this.sprites[22], 124, 5, mode % 10, 10, 12);                    
                    }
                } else {
                    drawTiledImage(this.sprites[23], 114, 5, mode / 10, 10, 12);
                    drawTiledImage(this.sprites[23], 124, 5, mode % 10, 10, 12);
                }
            }


            g.drawImage(sprites[43], 2, 2, g.TOP | g.LEFT);
            
            g.setClip( 25, 4, (1 + ammo * 5) * 3 / 2, 16);
            g.drawImage(sprites[45], 25, 4, g.TOP | g.LEFT);
            g.setClip( 0, 0, 176, 204);            
        

                
            if (difficultyChoice != 0 && world != 1) {
                if (coinCount2 <= 0 && !finished) {
                    g.setFont(smallFont);
                    g.setColor(0xFFE532);
                    textRenderer.drawText(30, 91, 105, 17);
                }
            }
        
        } catch (Exception e) {
            midlet.destroyApp(true);
        }

    }/* End drawScene() */

    
    
} /* END GameCanvas */
