import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {
    public boolean initialized = false;
    public int playerX;
    public int playerY;
    public int velocityX;
    public int velocityY;
    public short stage;
    public short playerState;
    public int animCounter;
    public short animRow;
    public short animFrame;
    public int prevX;
    public int prevY;
    public short health;
    public int lastPixelX;
    public int score;
    public byte itemCount;
    public int invincibleTime;
    public boolean poweredUp;
    public boolean hurt;
    public boolean hurtFlash;
    public short hitSide;
    public int[][] hitList;
    public int hitCount;
    public int primaryHit;
    public boolean resolving;
    public int hitIndex;
    public short carryState;
    public short carriedType;
    public short[] layerOffsets;
    public short[] layerTiles;
    public int[][] platforms;
    public int[][] mechanisms;
    public int[][] items;
    public int[][] enemies;
    public int[][] hazards;
    public int[][] generators;
    public byte[] levelFlags;
    public short crateCursor = 0;
    public static int[][] crates;
    public static int[] frameTable;
    public static int[][] healthPickups;
    public static int[][] droppedItems;
    public static long[][] dropTimers;
    private int bumpedMechanism;
    private int bumpCellX;
    private int bumpTick;
    private short throwState;
    private int carryX;
    private int carryY;
    private short landTimer;
    public short layer = 0;
    private int pushedPlatform = -1;
    private int pushDirection = -1;
    private int standingMechanism = -1;
    private int edgeSide = -1;

    // Resolves player collisions against crates and platforms; collide() returns 32 plus a side code
    // (1, 2, 10, 18: landed on top; 4, 12, 20: hit from below; 8: hit from the left; 16: hit from the right).
    private int collidePlatforms() {
        int landed = 0;
        int sideHits = 0;
        int otherPlatform = -1;
        hitCount = 0;
        primaryHit = 0;
        for (int crate = 0; crate < 3; crate++) {
            if (crates[crate][3] > 0) {
                hitSide = collide(crates[crate][0], crates[crate][1], 30, 30, false);
                switch (hitSide - 32) {
                    case 1:
                    case 2:
                    case 10:
                    case 18:
                        this.prevY = playerY;
                        playerY = crates[crate][1] << 16;
                        if (playerState == 2 || playerState == 3 || playerState == 4) {
                            land();
                        }
                        landed = 1;
                        break;
                    case 4:
                    case 12:
                    case 20:
                        this.prevY = playerY;
                        playerY = crates[crate][1] + 30 + 25 + 1 << 16;
                        velocityY = 0;
                        break;
                    case 8:
                        if (Math.abs(crates[crate][1] + 30 - (playerY >> 16)) <= 10) {
                            if (carryState < 1 && crates[crate][5] == -1) {
                                pickUpCrate(crate);
                                break;
                            }
                            hitSide -= 32;
                            hitList[hitCount][1] = crate;
                            hitList[hitCount][2] = 0;
                            hitList[hitCount][0] = hitSide;
                            primaryHit = hitCount;
                            hitCount++;
                        }
                        break;
                    case 16:
                        if (Math.abs(crates[crate][1] + 30 - (playerY >> 16)) <= 10) {
                            if (carryState < 1 && crates[crate][5] == -1) {
                                pickUpCrate(crate);
                                break;
                            }
                            hitSide -= 32;
                            hitList[hitCount][1] = crate;
                            hitList[hitCount][2] = 0;
                            hitList[hitCount][0] = hitSide;
                            primaryHit = hitCount;
                            hitCount++;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        for (int platform = 0; platform < platforms.length; platform++) {
            if ((platforms[platform][3] & 1 << layer) != 0) {
                hitSide = collide(platforms[platform][0], platforms[platform][1], platforms[platform][2], 30, false);
                if (hitSide != -1 && hitSide != 32) {
                    hitSide -= 32;
                    hitList[hitCount][2] = 1;
                    hitList[hitCount][1] = platform;
                    hitList[hitCount][0] = hitSide;
                    if (hitSide == 8 || hitSide == 16) {
                        primaryHit = hitCount;
                        pushedPlatform = platform;
                        pushDirection = (hitSide >> 3) - 1;
                    }
                    hitCount++;
                }
            }
        }
        int entry;
        if (hitCount == 0) {
            entry = -1;
        } else {
            entry = primaryHit;
        }
        while (entry > -1) {
            resolving = true;
            hitIndex = hitList[entry][1];
            switch (hitList[entry][0]) {
                case 1:
                case 2:
                    this.prevY = playerY;
                    playerY = platforms[hitIndex][1] << 16;
                    if (playerState == 2 || playerState == 3 || playerState == 4) {
                        land();
                    }
                    landed = 1;
                    break;
                case 4:
                    this.prevY = playerY;
                    playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                    velocityY = 0;
                    break;
                case 8:
                    prevX = playerX;
                    if (hitList[entry][2] == 1) {
                        playerX = platforms[hitIndex][0] - 12 << 16;
                    } else if (hitList[entry][2] == 0) {
                        playerX = crates[hitIndex][0] - 12 << 16;
                    }
                    velocityX = 0;
                    break;
                case 10:
                case 18:
                    {
                        int savedPrevY = this.prevY;
                        int savedY = playerY;
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] << 16;
                        int current = hitIndex;
                        int blocked = 0;
                        for (int other = 0; other < platforms.length; other++) {
                            if (other != current && (platforms[other][3] & 1 << layer) != 0
                                    && -1 != collide(platforms[other][0], platforms[other][1], platforms[other][2], 30, false)) {
                                otherPlatform = other;
                                blocked = 1;
                            }
                        }
                        if (blocked != 0) {
                            this.prevY = savedPrevY;
                            playerY = savedY;
                            if (hitList[entry][0] == 18) {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] + platforms[otherPlatform][2] + 12 + 1 << 16;
                                velocityX = 0;
                            } else {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] - 12 << 16;
                                velocityX = 0;
                            }
                            if (-1 != collide(platforms[hitIndex][0], platforms[hitIndex][1], platforms[hitIndex][2], 30, false)) {
                                this.prevY = playerY;
                                playerY = platforms[hitIndex][1] << 16;
                                if (playerState == 2 || playerState == 3 || playerState == 4) {
                                    land();
                                }
                                landed = 1;
                            }
                            break;
                        }
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] << 16;
                        if (playerState == 2 || playerState == 3 || playerState == 4) {
                            land();
                        }
                        landed = 1;
                        break;
                    }
                case 12:
                case 20:
                    {
                        int savedPrevY = this.prevY;
                        int savedY = playerY;
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                        int current = hitIndex;
                        int blocked = 0;
                        for (int other = 0; other < platforms.length; other++) {
                            if (other != current && (platforms[other][3] & 1 << layer) != 0
                                    && -1 != collide(platforms[other][0], platforms[other][1], platforms[other][2], 30, false)) {
                                otherPlatform = other;
                                blocked = 1;
                            }
                        }
                        if (blocked != 0) {
                            this.prevY = savedPrevY;
                            playerY = savedY;
                            if (hitList[entry][0] == 20) {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] + platforms[otherPlatform][2] + 12 + 1 << 16;
                                velocityX = 0;
                            } else {
                                prevX = playerX;
                                playerX = platforms[otherPlatform][0] - 12 << 16;
                                velocityX = 0;
                            }
                            if (-1 != collide(platforms[hitIndex][0], platforms[hitIndex][1], platforms[hitIndex][2], 30, false)) {
                                this.prevY = playerY;
                                playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                                velocityY = 0;
                            }
                            break;
                        }
                        this.prevY = playerY;
                        playerY = platforms[hitIndex][1] + 30 + 25 + 1 << 16;
                        velocityY = 0;
                        break;
                    }
                case 16:
                    prevX = playerX;
                    if (hitList[entry][2] == 1) {
                        playerX = platforms[hitIndex][0] + platforms[hitIndex][2] + 12 + 1 << 16;
                    } else if (hitList[entry][2] == 0) {
                        playerX = crates[hitIndex][0] + crates[hitIndex][2] + 30 + 12 << 16;
                    }
                    velocityX = 0;
                    break;
                default:
                    break;
            }
            entry++;
            // Look for the next entry that still collides after this correction, wrapping around once.
            while (resolving) {
                if (entry > hitCount - 1) {
                    entry = 0;
                }
                if (entry == primaryHit) {
                    entry = -1;
                    resolving = false;
                    continue;
                }
                hitList[entry][0] = collide(platforms[hitList[entry][1]][0], platforms[hitList[entry][1]][1], platforms[hitList[entry][1]][2], 30, false);
                if (hitList[entry][0] != -1 && hitList[entry][0] != 32) {
                    hitList[entry][0] -= 32;
                    resolving = false;
                    continue;
                }
                entry++;
            }
        }
        return landed;
    }

    private void pickUpCrate(int crate) {
        if (0 == carryState && null != crates[crate] && 0 < crates[crate][3] && -1 == crates[crate][5] && Math.abs((playerX >> 16) - crates[crate][0]) <= 30
                && Math.abs((playerY >> 16) - crates[crate][1]) <= 30) {
            crates[crate][3] = 0;
            crates[crate][4] = 0;
            carryState = 1;
            carriedType = 0;
            animCounter = 0;
            animRow = 2;
            animFrame = 13;
            carryX = playerX + 786432;
            carryY = playerY - 1966080;
        }
    }

    private synchronized void grabNearestCrate() {
        if (0 == carryState && 0 == throwState) {
            int nearest = -1;
            int index = this.crateCursor;
            int bestDistance = Integer.MAX_VALUE;
            int checked = 0;
            while (checked < 3) {
                index = (short) (index % 3);
                if (null != crates[index] && 0 < crates[index][3] && -1 == crates[index][5]) {
                    int distance = ((playerX >> 16) - crates[index][0]) * ((playerX >> 16) - crates[index][0])
                            + ((playerY >> 16) - crates[index][1]) * ((playerY >> 16) - crates[index][1]);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        nearest = index;
                    }
                }
                checked++;
                index++;
            }
            if (playerState != 4 && playerState != 3) {
                animCounter = 0;
                animRow = 4;
                animFrame = 6;
            } else {
                animCounter = 0;
                animRow = 1;
                animFrame = 0;
            }
            if (nearest != -1) {
                crates[nearest][3] = 0;
                crates[nearest][4] = 0;
            } else if (velocityY != 0) {
                animRow = 1;
                animFrame = 0;
            }
            animCounter = 0;
            carryState = 1;
            carriedType = 0;
            carryX = playerX - 983040;
            carryY = playerY - 3538944;
            return;
        }
    }

    private int collideMechanisms() {
        int landed = 0;
        for (int index = mechanisms.length - 1; index >= 0; index--) {
            switch (mechanisms[index][3]) {
                case 1:
                    switch (collide(mechanisms[index][0], mechanisms[index][1] + (mechanisms[index][7] >> 16), mechanisms[index][2], 30, false) - 32) {
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            playerY = (mechanisms[index][1] << 16) + mechanisms[index][7];
                            prevY = playerY;
                            if (playerState == 2 || playerState == 3 || playerState == 4) {
                                land();
                            }
                            landed = 1;
                            continue;
                        default:
                            continue;
                    }
                case 2:
                    switch (collide(mechanisms[index][0] + (mechanisms[index][7] >> 16), mechanisms[index][1], mechanisms[index][2], 30, false) - 32) {
                        case 1:
                        case 2:
                        case 10:
                        case 18:
                            playerY = mechanisms[index][1] << 16;
                            prevY = playerY;
                            if (playerState == 2 || playerState == 3 || playerState == 4) {
                                land();
                            }
                            landed = 1;
                            continue;
                        default:
                            continue;
                    }
                case 3:
                    if ((mechanisms[index][8] & 1 << layer) != 0) {
                        switch (collide(mechanisms[index][0], mechanisms[index][1], mechanisms[index][2], mechanisms[index][4], false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                {
                                    prevY = playerY;
                                    playerY = mechanisms[index][1] << 16;
                                    if (playerState == 2 || playerState == 3 || playerState == 4) {
                                        land();
                                    }
                                    standingMechanism = index;
                                    int pixelX = playerX >> 16;
                                    if (pixelX < mechanisms[index][0]) {
                                        edgeSide = 0;
                                    } else if (pixelX > mechanisms[index][0] + mechanisms[index][2]) {
                                        edgeSide = 1;
                                    }
                                    landed = 1;
                                    break;
                                }
                            case 4:
                            case 12:
                            case 20:
                                {
                                    lastPixelX = playerX >> 16;
                                    bumpedMechanism = index;
                                    bumpCellX = lastPixelX - lastPixelX % 30;
                                    bumpTick = 0;
                                    prevY = playerY;
                                    playerY = mechanisms[index][1] + mechanisms[index][4] + 25 + 1 << 16;
                                    velocityY = 0;
                                    int closestDistance = 65535;
                                    int matches = 0;
                                    int closestEnemy = -1;
                                    // Find the live enemy standing on this block nearest to the bump point.
                                    for (int enemy = 0; enemy < enemies.length; enemy++) {
                                        if ((enemies[enemy][6] & 1) != 0 && enemies[enemy][9] == mechanisms[index][1]) {
                                            int distance = Math.abs(enemies[enemy][8] - lastPixelX);
                                            if (distance < closestDistance) {
                                                closestDistance = distance;
                                                closestEnemy = enemy;
                                            }
                                        }
                                    }
                                    if (closestEnemy >= 0 && closestDistance < 30 && enemies[closestEnemy][2] != 3) {
                                        if (enemies[closestEnemy][2] == 5) {
                                            generators[enemies[closestEnemy][11]][2] = 0;
                                        }
                                        playSound(2, 0);
                                        killEnemy(closestEnemy);
                                        enemies[closestEnemy][6] |= 8;
                                        enemies[closestEnemy][14] = 14976;
                                    }
                                    break;
                                }
                            case 8:
                                prevX = playerX;
                                playerX = mechanisms[index][0] - 12 << 16;
                                velocityX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = mechanisms[index][0] + mechanisms[index][2] + 12 + 1 << 16;
                                velocityX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 5:
                case 6:
                    if (mechanisms[index][6] == 0) {
                        switch (collide(mechanisms[index][0], mechanisms[index][1], 30, 30, false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                prevY = playerY;
                                playerY = mechanisms[index][1] << 16;
                                if (playerState == 2 || playerState == 3 || playerState == 4) {
                                    land();
                                }
                                landed = 1;
                                break;
                            case 4:
                            case 12:
                            case 20:
                                prevY = playerY;
                                playerY = mechanisms[index][1] + 30 + 25 + 1 << 16;
                                velocityY = 0;
                                break;
                            case 8:
                                prevX = playerX;
                                playerX = mechanisms[index][0] - 12 << 16;
                                if (mechanisms[index][3] == 5 && carryState < 1 && throwState < 1) {
                                    carryState = 1;
                                    carriedType = 1;
                                    animCounter = 0;
                                    animRow = 2;
                                    animFrame = 13;
                                    carryX = playerX + 786432;
                                    carryY = playerY - 1966080;
                                    mechanisms[index][6] = 1;
                                    break;
                                }
                                velocityX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = mechanisms[index][0] + 30 + 12 + 1 << 16;
                                if (mechanisms[index][3] == 5 && carryState < 1 && throwState < 1) {
                                    carryState = 1;
                                    carriedType = 1;
                                    animCounter = 0;
                                    animRow = 2;
                                    animFrame = 13;
                                    carryX = playerX - 2752512;
                                    carryY = playerY - 1966080;
                                    mechanisms[index][6] = 1;
                                    break;
                                }
                                velocityX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                case 7:
                    if ((mechanisms[index][8] & 1 << layer) != 0) {
                        switch (collide(mechanisms[index][0], mechanisms[index][1], 30, 30, false) - 32) {
                            case 1:
                            case 2:
                            case 10:
                            case 18:
                                {
                                    prevY = playerY;
                                    playerY = mechanisms[index][1] << 16;
                                    if (playerState == 2 || playerState == 3 || playerState == 4) {
                                        land();
                                    }
                                    standingMechanism = index;
                                    int pixelX = playerX >> 16;
                                    if (pixelX < mechanisms[index][0]) {
                                        edgeSide = 0;
                                    } else if (pixelX > mechanisms[index][0] + mechanisms[index][2]) {
                                        edgeSide = 1;
                                    }
                                    landed = 1;
                                    break;
                                }
                            case 4:
                            case 12:
                            case 20:
                                lastPixelX = playerX >> 16;
                                prevY = playerY;
                                playerY = mechanisms[index][1] + 30 + 25 + 1 << 16;
                                velocityY = 0;
                                // First hit from below triggers every type 6 block sharing this switch's id.
                                if (mechanisms[index][7] == 0) {
                                    mechanisms[index][7] = 1;
                                    for (int other = 0; other < mechanisms.length; other++) {
                                        if (mechanisms[other][3] == 6 && mechanisms[other][4] == mechanisms[index][4]) {
                                            mechanisms[other][7] = 196608;
                                            mechanisms[other][6] = 1;
                                        }
                                    }
                                }
                                break;
                            case 8:
                                prevX = playerX;
                                playerX = mechanisms[index][0] - 12 << 16;
                                velocityX = 0;
                                break;
                            case 16:
                                prevX = playerX;
                                playerX = mechanisms[index][0] + mechanisms[index][2] + 12 + 1 << 16;
                                velocityX = 0;
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return landed;
    }

    private int collideHazards() {
        int result = 0;
        for (int index = 0; index < hazards.length; index++) {
            if (collide(hazards[index][0], hazards[index][1] + 1, hazards[index][2], hazards[index][3], false) != -1) {
                switch (hazards[index][4]) {
                    case 1:
                        if (invincibleTime <= 0) {
                            hurt = true;
                            this.hurtFlash = true;
                            health--;
                            invincibleTime = 3000;
                            onHurt();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    private void collectPickups() {
        int unused = 0;
        for (int index = 0; index < items.length; index++) {
            if ((items[index][3] & 1) != 0 && collide(items[index][0] - 12, items[index][1] - 12, 24, 24, true) != -1) {
                items[index][3] &= ~1;
                if (items[index][2] == 6) {
                    invincibleTime = 12000;
                    poweredUp = true;
                    playSound(13, 0);
                } else if (items[index][2] == 5) {
                    score += 5;
                    playSound(19, 0);
                } else if (itemCount < 20) {
                    itemCount++;
                    playSound(7, 0);
                }
            }
        }
        for (int index = 0; index < droppedItems.length; index++) {
            if (droppedItems[index][3] == 1 && collide(droppedItems[index][0] - 12, droppedItems[index][1] - 12, 24, 24, true) != -1 && dropTimers[index][0] == 0L) {
                droppedItems[index][3] = 0;
                if (itemCount < 20) {
                    itemCount++;
                    playSound(7, 0);
                }
            }
        }
        if (health < 5) {
            for (int index = 0; index < 3; index++) {
                if (healthPickups[index][2] > 0) {
                    if (healthPickups[index][4] == 1) {
                        if (collide(healthPickups[index][0], healthPickups[index][1], 14, 16, true) != -1) {
                            health = 5;
                            healthPickups[index][2] = 0;
                            playSound(4, 0);
                        }
                    } else if (collide(healthPickups[index][0], healthPickups[index][1], 8, 10, true) != -1) {
                        health++;
                        healthPickups[index][2] = 0;
                        playSound(4, 0);
                    }
                }
            }
            return;
        }
    }
}
