import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    //~ Static fields ------------------------------------------------------------------------------------------------------------------------------------

    public static int[][] bases;

    //~ Fields -------------------------------------------------------------------------------------------------------------------------------------------

    public int lastTime = 0;
    public int frameDelta = 0;
    private int shotX;
    private int shotY;
    public int mapWidth;
    public int mapHeight;
    public boolean finished;
    public byte mode;
    public int cameraX;
    public short bgIndex;

    public int baseY;
    public int blinkTimer;
    public int playerX;
    public int playerY;
    public int actionTimer;
    public int velocityY;
    public short facing;
    public short state;
    public int stateTimer;
    public int phase;
    public short actionType;
    public short ammo1;
    public short animFrame;
    public int prevX;
    public int prevY;
    public short ammo2;
    public int fadeLevel;
    public int cellX;
    public int combo;
    public boolean isJumping;
    public int score;
    public int hitCount;
    public int flashTimer;
    public boolean attackHeld;

    //~ Methods ------------------------------------------------------------------------------------------------------------------------------------------

    private int findTargetNear(int i, int offset) {
        int index = -1;

        cellX = (enemies[i][12] >> 16) - 12;
        combo = (enemies[i][13] >> 16) - 25;

        for (int ii = 0; ii < 3; ii++) {
            if (bases[ii][3] <= 0 || bases[ii][5] != -1) {
                continue;
            }

            int x1 = bases[ii][0];
            int x2 = bases[ii][0] + 30;

            if (cellX - offset * 2 + 24 >= x1 && cellX + offset * 1 <= x2
                && combo - offset * 2 + 25 >= bases[ii][1]
                && combo + offset * 1 <= bases[ii][1] + 30) {
                return ii;
            }
        }

        return index;
    }

    private int findTargetForEnemy(int index) {
        int next = -1;
        int py = 0;
        int px = 0;

        for (int i = 0; i < 3; i++) {
            if (bases[i][3] <= 0) {
                continue;
            }

            int b1;
            int b2;
            if (effects[index][3] == 2) {
                b1 = 14;
                b2 = 2;
            } else {
                b1 = 2;
                b2 = 14;
            }

            if ((effects[index][0] >> 16) + b1 >= bases[i][0]
                && (effects[index][0] >> 16) - b2 <= bases[i][0] + 30
                && ((effects[index][1] >> 16) > bases[i][1])
                && ((effects[index][1] >> 16) <= bases[i][1] + 30)) {
                return i;
            }

        }

        return next;
    }

    private void updateActor(int index) {
   
        int bx = 0;
        int by = 0;
        int bw = 0;
        int bh = 0;

        if (index == 1) {
            int b1 = 0;
        }

        if (enemies[index][11] != -1) {
            if (enemies[index][11] < 1024) {
                bx = platforms[enemies[index][11]][0];
                by = platforms[enemies[index][11]][1];
                bw = platforms[enemies[index][11]][2];
                bh = 30;
            } else {
                bx = hazards2[enemies[index][11] - 1024][0];
                by = hazards2[enemies[index][11] - 1024][1];
                bw = hazards2[enemies[index][11] - 1024][2];
                bh = hazards2[enemies[index][11] - 1024][4];
            }
        }

        switch (enemies[index][2]) {
            case 0:
            case 7:
                if (enemies[index][7] > -1) {
                    if (enemies[index][7] > 1000) {
                        enemies[index][7] = -1;
                        enemies[index][14] = 14000;
                    } else {
                        enemies[index][7] += frameDelta;
                    }

                    break;
                }

                enemies[index][14] -= 39 * frameDelta;
                enemies[index][13] -= enemies[index][14] * frameDelta;
                enemies[index][10] += 786 * frameDelta;

                if (enemies[index][13] >= enemies[index][15] << 16) {
                    enemies[index][13] = enemies[index][15] << 16;
                    enemies[index][7] = 0;
                }

                int target = findTargetNear(index, 4);

                if (target != -1) {
                    enemies[index][6] &= ~1;
                    bases[target][4] = 3;
                    bases[target][3] = 114688;
                    bases[target][5] = index;
                }

                break;

            case 1:
            case 2:
            case 6: {
                if (enemies[index][11] == -1) {
                    break;
                }

                enemies[index][10] += 786 * frameDelta;

                if (enemies[index][3] == 2) {
                    enemies[index][12] += 1310 * frameDelta;
                      int platform = findSupportPlatform(index);

                    if (platform != -1) {
                        enemies[index][12] = (-12 + bases[platform][0]) << 16;
                        enemies[index][3] = 1;

                        break;
                    }

                    if (enemies[index][12] >> 16 >= enemies[index][5] - 12) {
                        enemies[index][12] = (enemies[index][5] - 12) << 16;
                        enemies[index][3] = 1;
                    }

                    break;
                }

                enemies[index][12] -= 1310 * frameDelta;            
                int platform = findSupportPlatform(index);

                if (platform != -1) {
                    enemies[index][12] = (12 + (bases[platform][0] + 30)) << 16;
                    enemies[index][3] = 2;

                    break;
                }

                if (enemies[index][12] >> 16 <= enemies[index][4] + 12) {
                    enemies[index][12] = (enemies[index][4] + 12) << 16;
                    enemies[index][3] = 2;
                }

                break;
            }
                
            case 3: {
                enemies[index][10] += 786 * frameDelta;

                if (enemies[index][3] == 2) {
                   enemies[index][12] += 2620 * frameDelta;
                    int platform = findSupportPlatform(index);

                    if (platform != -1) {
                        enemies[index][12] = (-12 + bases[platform][0]) << 16;
                        enemies[index][3] = 1;

                        break;
                    }

                    if (enemies[index][12] >> 16 >= enemies[index][5] - 12) {
                        enemies[index][12] = (enemies[index][5] - 12) << 16;
                        enemies[index][3] = 1;
                    }

                    break;
                }

                enemies[index][12] -= 2620 * frameDelta;

                int platform = findSupportPlatform(index);

                if (platform != -1) {
                    enemies[index][12] = (12 + (bases[platform][0] + 30)) << 16;
                    enemies[index][3] = 2;
                    break;
                }

                if (enemies[index][12] >> 16 <= enemies[index][4] + 12) {
                    enemies[index][12] = (enemies[index][4] + 12) << 16;
                    enemies[index][3] = 2;
                }
            break;
            }
                
            case 4:
                if (enemies[index][11] == -1) {
                break;
                }

                enemies[index][10] += 786 * frameDelta;

                int near = findTargetNear(index, 3);

                if (near != -1) {
                    if (0 == enemies[index][18]) {
                        enemies[index][18] = 1;

                        int bx2 = bases[near][0];
                        int by2 = bases[near][1];
                        int x = enemies[index][8];
                        int y = enemies[index][9];

                        switch (enemies[index][3]) {
                            case 1:
                                if (bx2 < x) {
                                    enemies[index][3] = 2;
                                }

                                break;

                            case 2:
                                if (bx2 > x) {
                                    enemies[index][3] = 1;
                                }

                                break;

                            case 4:
                                if (by2 + 30 > y) {
                                    enemies[index][3] = 8;
                                }

                                break;

                            case 8:
                                if (by2 + 30 < y) {
                                    enemies[index][3] = 4;
                                }

                                break;
                        }
                    }
                } else {
                    enemies[index][18] = 0;
                }

                if (enemies[index][3] == 2) {
                    enemies[index][12] += 1310 * frameDelta;

                    if (enemies[index][12] >> 16 >= bx + bw + 12) {
                        enemies[index][12] = (bx + bw + 12) << 16;

                        if (enemies[index][9] == by) {
                            enemies[index][3] = 4;
                        } else {
                            enemies[index][3] = 8;
                        }
                    }

                    break;
                }
                // moving left
                if (enemies[index][3] == 1) {
                    enemies[index][12] -= 1310 * frameDelta;

                    if (enemies[index][12] >> 16 <= bx - 12) {
                        enemies[index][12] = (bx - 12) << 16;

                        if (enemies[index][9] == by) {
                            enemies[index][3] = 4;
                        } else {
                            enemies[index][3] = 8;
                        }
                    }

                    break;
                }

                // moving down
                if (enemies[index][3] == 4) {
                    enemies[index][13] += 1310 * frameDelta;

                    if (enemies[index][13] >> 16 >= by + bh + 25) {
                        enemies[index][13] = (by + bh + 25) << 16;

                        if (enemies[index][8] > bx) {
                            enemies[index][3] = 1;
                        } else {
                            enemies[index][3] = 2;
                        }
                    }

                    break;
                }
                // moving up
                enemies[index][13] -= 1310 * frameDelta;

                if (enemies[index][13] >> 16 <= by) {
                    enemies[index][13] = by << 16;

                    if (enemies[index][8] > bx) {
                        enemies[index][3] = 1;
                    } else {
                        enemies[index][3] = 2;
                    }
                }

            break;
        case 5:
                if (effects[enemies[index][11]][2] == 1) {
                    if (enemies[index][10] != 0) {
                        if (enemies[index][10] >= 196608) {
                            enemies[index][10] = 0;
                        } else if (enemies[index][10] >= 131072) {
                            enemies[index][10] += 196 * frameDelta;
                        } else {
                            enemies[index][10] += 786 * frameDelta;
                        }
                    }

                    effects[enemies[index][11]][4] += 786 * frameDelta;

                    if (enemies[index][3] == 2) {
                        effects[enemies[index][11]][0] += 1310 * frameDelta;

                        if (effects[enemies[index][11]][0] >> 16 > cameraX + 176 + 24) {
                            effects[enemies[index][11]][2] = 0;
                        }
                    } else {
                        effects[enemies[index][11]][0] -= 1310 * frameDelta;

                        if (effects[enemies[index][11]][0] >> 16 < cameraX - 24) {
                            effects[enemies[index][11]][2] = 0;
                        }
                    }

                    if (effects[enemies[index][11]][2] == 1
                        && findTargetForEnemy(enemies[index][11]) != -1) {
                        effects[enemies[index][11]][2] = 0;
                        enemies[index][10] = 0;
                    }

                    break;
                }

                if (Math.abs(enemies[index][9] - (playerY >> 16)) < 25
                    && (enemies[index][3] == 1 && playerX >> 16 < enemies[index][8]
                    || enemies[index][3] == 2 && playerX >> 16 > enemies[index][8])) {
                    enemies[index][10] = 1 << 10 << 6;
                    effects[enemies[index][11]][1] = enemies[index][9] << 16;
                    effects[enemies[index][11]][2] = 1;
                    effects[enemies[index][11]][3] = enemies[index][3];
                    effects[enemies[index][11]][4] = 0;
                    if (enemies[index][3] == 2) {
                        effects[enemies[index][11]][0] = (enemies[index][8] + 12) << 16;
                    } else {
                        effects[enemies[index][11]][0] = (enemies[index][8] - 12) << 16;
                    }
                }
        }

        enemies[index][8] = enemies[index][12] >> 16;
        enemies[index][9] = enemies[index][13] >> 16;
    }

    private void updateDyingActors() {
        int index;

        for (index = 0; index < enemies.length; index++) {
            if ((enemies[index][6] & 0x8) != 0) {
                enemies[index][14] -= 39 * frameDelta;
                enemies[index][13] -= enemies[index][14] * frameDelta;

                if (enemies[index][3] == 1) {
                    enemies[index][12] -= 1310 * frameDelta;
                } else {
                    enemies[index][12] += 1310 * frameDelta;
                }

                enemies[index][8] = enemies[index][12] >> 16;
                enemies[index][9] = enemies[index][13] >> 16;

                if (enemies[index][9] > baseY + 204) {
                    enemies[index][6] &= ~1;
                }
            } else if ((enemies[index][6] & 0x1) != 0
                && (enemies[index][6] & 0x4) == 0
                && Math.abs(enemies[index][1] - (baseY + 102)) <= 204) {
                updateActor(index);
            }
        }
    }

    private void updatePlayer() {
        switch (state) {
            case 0:
                resetState();

                break;

            case 1:
                updateWalking();

                break;

            case 2:
                updateRunning();

                break;

            case 3:
                updateMoving();

                break;

            case 4:
                updateJumping();

                break;

            case 6:
                spawnPlatform();
                return;

            case 7:
                updateFinal();

                break;

            case 8:
                tickTimer();

                break;

            case 9:
                updateBonus();

                break;
        }

        if (flashTimer > 0) {
            flashTimer -= frameDelta;
        }

        if (attackHeld && flashTimer <= 0) {
            attackHeld = false;
        }

        if (actionTimer != 0) {
            int deltaX = 16 * frameDelta;

            if (state == 2 || state == 3 || state == 4) {
                deltaX = (int)((long)deltaX * 57344L * 3 / (2) >> 16);
                }

            if (facing == 1) {
                actionTimer += deltaX;

                if (actionTimer > 0) {
                    actionTimer = 0;
                }

                if (actionTimer < -9829) {
                    actionTimer = -9829;
                }
            } else {
                actionTimer -= deltaX;

                if (actionTimer < 0) {
                    actionTimer = 0;
                }

                if (actionTimer > 9829) {
                    actionTimer = 9829;
                }
            }
        }

        if (fadeLevel == 1) {
            if (state == 4 || state == 2 || state == 3 || state == 7) {
                if (state == 2) {
                    velocityY -= 39 * frameDelta / 2;
                } else {
                    velocityY -= 39 * frameDelta;
                }

                if (velocityY > 19660) {
                    velocityY = 19660;
                } else if (velocityY < -9829) {
                    velocityY = -9829;
                }
            } else {
                velocityY = 0;
            }
        } else {
            fadeLevel = 1;
        }

        prevX = playerX;
        prevY = playerY;
        playerX += actionTimer * frameDelta;
        playerY -= velocityY * frameDelta;

        // limit the movement of one step to 30 pixels
        if ((playerX - prevX) >> 16 > 30) {
            playerX = prevX + (30 * 64 << 10);
        }

        if ((playerX - prevX) >> 16 < -30) {
            playerX = prevX - (30 * 64 << 10);
        }

        if ((playerY - prevY) >> 16 > 30) {
            playerY = prevY + (30 * 64 << 10);
        }

        if ((playerY - prevY) >> 16 < -30) {
            playerY = prevY - (30 * 64 << 10);
        }

        if (playerX >> 16 < 12) {
            playerX = 12 << 16;
            actionTimer = 0;
        } else if (playerX >> 16 > mapWidth - 12) {
            playerX = (mapWidth - 12) << 16;
            actionTimer = 0;
        }

        if (playerY >> 16 < 25) {
            prevY = playerY;
            playerY = 25 << 16;
            velocityY = 0;
        } else if (playerY >> 16 > mapHeight + 25) {
            ammo1 = 0;
        }

        try {
            if (playerX >> 16 < cells[currentCell][4] * 10) {
                currentCell = cells[currentCell][3];
            } else if (playerX >> 16 >= cells[currentCell][5]*10) {
                currentCell = cells[currentCell][1];
            }

            if (playerY >> 16 < cells[currentCell][6]*10) {
                currentCell = cells[currentCell][0];
            } else if (playerY >> 16 >= cells[currentCell][7]*10) {
                currentCell=cells[currentCell][2];
            }
        } catch (Exception e) {
        }
    }


    public short[][] cells;
    private short frameDelay;
    public short currentCell = 0;

    private void updateScroll() {
        if (ammo2 > 0) {
            shotX = playerX - (15 * 64 << 10);
            shotY = playerY - (54 * 64 << 10);

            if (animFrame == 13) {
                blinkTimer = stateTimer >> 16;

                if (blinkTimer <= actionType) {
                    if (facing == 1) {
                        shotX -= (levelTable[blinkTimer] << 16);
                    } else {
                        shotX += (levelTable[blinkTimer] << 16);
                    }

                    shotY += offsetY[blinkTimer] << 16;
                } else if (state == 4 || state == 3 || state == 2) {
                    stateTimer = 0;
                    actionType = 1;
                    animFrame = 0;
                } else {
                    stateTimer = 0;
                    actionType = 4;
                    animFrame = 6;
                }
            }
        }
    }

    public int[][] actionList;

    public short[] offsetY;

    public short[] levelTable;
    public int[][] platforms;
    public int[][] hazards2;
    public int[][] enemies;
    public int[][] effects;

}
