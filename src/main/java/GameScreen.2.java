import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

    public boolean dirty = false;
    public int playerX;
    public int playerY;
    public int actionTimer;
    public int velocityY;
    public int prevX;
    public int prevY;
    public int cellX;
    public int combo;
    public int score;
    public int coinCount;
    public byte mode;
    public boolean attackHeld;
    public boolean flashing;
    public short hitMask;
    public int actionCount;
    public short ammo2;
    public int cameraX;
    public boolean bonusUnlocked = false;
    public short focusIndex = 0;
    public static int[][] bases;
    public static int[] buttons;
    private short reserve;
    public boolean continueAllowed;
    public Graphics graphics;
    public int frameCount = 0;
    public boolean animating = false;
    public int animOffset = 0;
    Font smallFont = null;
    Font hudFont = null;
    Font titleFont = null;
    short menuPhase;
    short cursorIndex2;
    Image[] sprites;
    public Localization textRenderer;
    boolean hasSave = false;
    int cameraOffset = 0;
    public boolean alternate;

    private void drawSelectionScreen() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 212);
        graphics.setFont(hudFont);
        int lineHeight = hudFont.getHeight() + textRenderer.style;
        if (cursorIndex2 == 0) {
            graphics.setColor(0);
            textRenderer.drawText(52, 88, 8, 17);
            graphics.setColor(16777215);
            textRenderer.drawText(52, 87, 7, 17);
            textRenderer.drawText(53, 4, 25, 20);
            textRenderer.drawText(54, 4, 25 + lineHeight, 20);
            textRenderer.drawText(55, 4, 25 + lineHeight * 2, 20);
            textRenderer.drawText(56, 4, 25 + lineHeight * 3, 20);
            textRenderer.drawText(57, 4, 25 + lineHeight * 4, 20);
            textRenderer.drawText(58, 4, 25 + lineHeight * 5, 20);
            textRenderer.drawText(59, 4, 25 + lineHeight * 6, 20);
            textRenderer.drawText(60, 4, 25 + lineHeight * 7, 20);
            for (int step = 5; step >= 0; step--) {
                graphics.drawLine(88 - step / 2, 196 - step, 88 + step / 2, 196 - step);
            }
            return;
        }
        if (cursorIndex2 == 1) {
            graphics.setColor(0);
            textRenderer.drawText(61, 88, 8, 17);
            graphics.setColor(16777215);
            textRenderer.drawText(61, 87, 7, 17);
            textRenderer.drawText(62, 4, 25, 20);
            textRenderer.drawText(63, 4, 25 + lineHeight * 1, 20);
            textRenderer.drawText(64, 4, 25 + lineHeight * 2, 20);
            textRenderer.drawText(65, 4, 25 + lineHeight * 3, 20);
            textRenderer.drawText(66, 4, 25 + lineHeight * 4, 20);
            textRenderer.drawText(67, 4, 25 + lineHeight * 5, 20);
            textRenderer.drawText(68, 4, 25 + lineHeight * 6, 20);
            textRenderer.drawText(69, 4, 25 + lineHeight * 7, 20);
            graphics.drawString("ok", 88, 184, 17);
        }
    }

    private void drawOptionsScreen() {
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, 176, 204);
        if (cursorIndex2 == 0) {
            this.graphics.setColor(16777215);
            this.graphics.setFont(titleFont);
            textRenderer.drawText(226, 88, 30, 17);
            this.graphics.setFont(smallFont);
            textRenderer.drawText(227, 88, 75, 17);
            textRenderer.drawText(228, 88, 120, 17);
            for (int step = 7; step >= 0; step--) {
                this.graphics.drawLine(88 - step / 2, 180 - step, 88 + step / 2, 180 - step);
            }
            return;
        }
        if (cursorIndex2 == 1) {
            this.graphics.setColor(16777215);
            this.graphics.setFont(titleFont);
            textRenderer.drawText(229, 88, 25, 17);
            this.graphics.setFont(smallFont);
            textRenderer.drawText(230, 88, 60, 17);
            textRenderer.drawText(231, 88, 90, 17);
            this.graphics.drawImage(sprites[2], 88, 120, 16 | 1);
            this.graphics.drawString("ok", 88, 175, 17);
        }
    }

    private void drawMainMenu() {
        this.graphics.drawImage(sprites[3], 0, 0, 16 | 4);
        this.graphics.setFont(smallFont);
        if (frameCount % 3 == 0) {
            if (animating) {
                --animOffset;
            } else {
                ++animOffset;
            }

            if (animOffset >= 2) {
                animOffset = 2;
                animating = true;
            } else if (animOffset <= 0) {
                animOffset = 0;
                animating = false;
            }
        }

        drawTiledImage(sprites[4], 137, (51 + animOffset) * 204 / 160, 0, 13, 9);
        drawTiledImage(sprites[4], 137, (86 + textRenderer.offset - animOffset) * 204 / 160, 1, 13, 9);
        int baseY = 63;
        if (menuPhase == 0) {
            this.requestTrack(21, 1);
            if (cursorIndex2 == 0) {
                int textWidth = this.centerTextX(textRenderer.getString(2));
                this.graphics.setColor(0);
                textRenderer.drawText(2, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(2, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(2, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(2, textWidth + 1, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(2, textWidth, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 1) {
                int textWidth = this.centerTextX(textRenderer.getString(3));
                this.graphics.setColor(0);
                textRenderer.drawText(3, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(3, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(3, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(3, textWidth + 1, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(3, textWidth, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 2) {
                int textWidth = this.centerTextX(textRenderer.getString(4));
                if (dirty) {
                    this.graphics.setColor(0);
                } else {
                    this.graphics.setColor(10986923);
                }
                textRenderer.drawText(4, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(4, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(4, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(4, textWidth + 1, (baseY) * 204 / 160, 20);
                if (dirty) {
                    this.graphics.setColor(56063);
                } else {
                    this.graphics.setColor(5720661);
                }
                textRenderer.drawText(4, textWidth, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 4) {
                int textWidth = this.centerTextX(textRenderer.getString(6));
                this.graphics.setColor(0);
                textRenderer.drawText(6, textWidth, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(6, textWidth, (baseY) * 204 / 160, 20);
                textRenderer.drawText(6, textWidth + 2, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(6, textWidth + 2, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(6, textWidth + 1, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 3) {
                int textWidth = this.centerTextX(textRenderer.getString(5));
                this.graphics.setColor(0);
                textRenderer.drawText(5, textWidth, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(5, textWidth, (baseY) * 204 / 160, 20);
                textRenderer.drawText(5, textWidth + 2, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(5, textWidth + 2, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(5, textWidth + 1, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 5) {
                int textWidth = this.centerTextX(textRenderer.getString(9));
                this.graphics.setColor(0);
                textRenderer.drawText(9, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(9, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(9, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(9, textWidth + 1, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(9, textWidth, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 6) {
                int textWidth = this.centerTextX(textRenderer.getString(225));
                this.graphics.setColor(0);
                textRenderer.drawText(225, textWidth, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(225, textWidth, (baseY) * 204 / 160, 20);
                textRenderer.drawText(225, textWidth + 2, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(225, textWidth + 2, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(225, textWidth + 1, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 7) {
                int textWidth = this.centerTextX(textRenderer.getString(10));
                this.graphics.setColor(0);
                textRenderer.drawText(10, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(10, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(10, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(10, textWidth + 1, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(10, textWidth, (baseY + 1) * 204 / 160, 20);
            }
        } else if (menuPhase == 1) {
            if (cursorIndex2 == 0) {
                int textWidth = this.centerTextX(textRenderer.getString(7));
                this.graphics.setColor(0);
                textRenderer.drawText(7, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(7, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(7, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(7, textWidth + 1, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(7, textWidth, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 3) {
                int textWidth = this.centerTextX(textRenderer.getString(8));
                this.graphics.setColor(0);
                textRenderer.drawText(8, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(8, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(8, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(8, textWidth + 1, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(8, textWidth, (baseY + 1) * 204 / 160, 20);
            } else if (cursorIndex2 == 4) {
                if (alternate) {
                    int textWidth = this.centerTextX(textRenderer.getString(5));
                    this.graphics.setColor(0);
                    textRenderer.drawText(5, textWidth, (baseY + 2) * 204 / 160, 20);
                    textRenderer.drawText(5, textWidth, (baseY) * 204 / 160, 20);
                    textRenderer.drawText(5, textWidth + 2, (baseY + 2) * 204 / 160, 20);
                    textRenderer.drawText(5, textWidth + 2, (baseY) * 204 / 160, 20);
                    this.graphics.setColor(56063);
                    textRenderer.drawText(5, textWidth + 1, (baseY + 1) * 204 / 160, 20);
                } else {
                    int textWidth = this.centerTextX(textRenderer.getString(6));
                    this.graphics.setColor(0);
                    textRenderer.drawText(6, textWidth, (baseY + 2) * 204 / 160, 20);
                    textRenderer.drawText(6, textWidth, (baseY) * 204 / 160, 20);
                    textRenderer.drawText(6, textWidth + 2, (baseY + 2) * 204 / 160, 20);
                    textRenderer.drawText(6, textWidth + 2, (baseY) * 204 / 160, 20);
                    this.graphics.setColor(56063);
                    textRenderer.drawText(6, textWidth + 1, (baseY + 1) * 204 / 160, 20);
                }
            } else if (cursorIndex2 == 5) {
                int textWidth = this.centerTextX(textRenderer.getString(10));
                this.graphics.setColor(0);
                textRenderer.drawText(10, textWidth - 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(10, textWidth - 1, (baseY) * 204 / 160, 20);
                textRenderer.drawText(10, textWidth + 1, (baseY + 2) * 204 / 160, 20);
                textRenderer.drawText(10, textWidth + 1, (baseY) * 204 / 160, 20);
                this.graphics.setColor(56063);
                textRenderer.drawText(10, textWidth, (baseY + 1) * 204 / 160, 20);
            }
        }
    }

    // Devuelve -1 si el jugador no solapa el rectángulo; si lo solapa, 32 más los bits del lado de contacto
    private final short hitTest(int targetX, int targetY, int range, int count, boolean groundOnly) {
        this.hitMask = -1;
        this.cellX = (this.playerX >> 16) - 15 + 2;
        this.combo = (this.playerY >> 16) - 30 + 5;
        this.score = (this.prevX >> 16) - 15 + 2;
        this.coinCount = (this.prevY >> 16) - 30 + 5;
        if (this.cellX + 25 > targetX && this.cellX < targetX + range && this.combo + 25 >= targetY && this.combo <= targetY + count) {
            this.hitMask = 32;
            if (groundOnly) {
                return this.hitMask;
            }

            if (this.velocityY == 0 && this.playerY >> 16 == targetY && this.cellX + 25 > targetX && this.cellX < targetX + range) {
                ++this.hitMask;
            }

            if ((this.velocityY < 0 && this.playerY >> 16 == targetY || this.velocityY < 0 && this.playerY >> 16 >= targetY && this.prevY >> 16 <= targetY) && this.cellX + 25 > targetX && this.cellX < targetX + range) {
                this.hitMask += 2;
            }

            if (this.velocityY > 0 && this.combo <= targetY + count && this.coinCount >= targetY + count && this.cellX + 25 > targetX && this.cellX < targetX + range) {
                this.hitMask += 4;
            }

            if (this.actionTimer < 0 && this.cellX < targetX + range && this.score > this.cellX && (this.hitMask & 1) == 0) {
                this.hitMask += 16;
            }

            if (this.actionTimer > 0 && this.cellX + 25 > targetX && this.score < this.cellX && (this.hitMask & 1) == 0) {
                this.hitMask += 8;
            }
        }

        return this.hitMask;
    }
    
    
    
    // Dibuja un frame de una tira recortando al tamaño del frame; los frames más allá del ancho se dibujan reflejados
	private void drawTiledImage(Image image, int x, int y, int frame, int frameWidth, int frameHeight) {
		if(image == sprites[28] && ammo2 < 1 && reserve < 1 && bases[focusIndex][5] == -1) {
			
		}
		if(x < 0) {
			if(y < 0) this.graphics.setClip(0, 0, frameWidth+x, frameHeight+y);
			else this.graphics.setClip(0, y, frameWidth+x, frameHeight);
		} else if(y < 0) {
			this.graphics.setClip(x, 0, frameWidth, frameHeight+y);
		} else this.graphics.setClip(x, y, frameWidth, frameHeight);
		if(frame >= image.getWidth()/frameWidth) {
			int srcX = frame*frameWidth-image.getWidth();
			this.graphics.drawRegion(image, srcX, 0, frameWidth, frameHeight, 2, x, y, Graphics.TOP | Graphics.LEFT);
		} else {
			this.graphics.drawImage(image, x-frame*frameWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		this.graphics.setClip(0, 0, 176, 204);
	}

	private void drawTooltip(int x, int y, String line1, String line2) {
		int boxX = x-40, boxY = y-40;
		int arrowOffsetX = 5, maxWidth = 80;
	
	    // Medir la línea más larga para ajustar dinámicamente el tamaño de la caja
	    int longestTextWidth = 0, padding = 0;
	    if (line1.length()>0) longestTextWidth = hudFont.stringWidth(line1);
	    if (line2.length()>0) {
	        int descWidth = hudFont.stringWidth(line2);
	        if (descWidth > longestTextWidth) longestTextWidth = descWidth;
	    }

	    // Ajustamos la caja según el texto más largo
	    int tooltipWidth = longestTextWidth + 8;
	
	    // Asegurarnos de que la caja no se salga de la pantalla
	    if (boxX < cameraX-0) boxX = cameraX+3;
	    if (boxX + tooltipWidth > 176) boxX = 176 - tooltipWidth - 3;
	
	    // Ajustar flecha dentro de los límites del tooltip
	    if (x - boxX < 10) arrowOffsetX = 10;
	    if (boxY < 20 - 2) boxY = 18;
		if (boxX > x + arrowOffsetX - 10) boxX = x + arrowOffsetX - 10;
	    if (boxX < x + arrowOffsetX + 10 - tooltipWidth) boxX = x + arrowOffsetX + 10 - tooltipWidth;
	
	    int tooltipHeight = 42; // 2 líneas de texto con padding vertical
	
	    // Sombra
	    this.graphics.setColor(0x6666);
	    this.graphics.fillRoundRect(boxX + 1, boxY, tooltipWidth + 2, tooltipHeight + 1, 5, 5);

	    // Fondo blanco con bordes redondeados
	    this.graphics.setColor(0xFFFFFF);
	    this.graphics.fillRoundRect(boxX + 1, boxY, tooltipWidth + 1, tooltipHeight, 5, 5);
	
	    // Dibujar la flecha
	    this.graphics.drawImage(sprites[71], x+arrowOffsetX, boxY+tooltipHeight+2-1, Graphics.TOP | Graphics.LEFT);
	    
	    
	    // Dibujar texto centrado verticalmente
	    this.graphics.setFont(hudFont);
	    this.graphics.setColor(0x000000);
	
	    if(line1!="" && line2!="") {
	    	this.graphics.drawString(line1, boxX + 5 - 1, boxY + 2 * 2, Graphics.TOP | Graphics.LEFT);
		    this.graphics.drawString(line2, boxX + 5 - 1, boxY + 10 * 2, Graphics.TOP | Graphics.LEFT);
	    } else {
	    	if(line1!="") this.graphics.drawString(line1, boxX + 5 - 1, boxY + 6 * 2 + 1, Graphics.TOP | Graphics.LEFT);
	    	else this.graphics.drawString(line2, boxX + 5 - 1, boxY + 6 * 2 + 1, Graphics.TOP | Graphics.LEFT);
	    	
	    }
		if(y < 70) {
			hasSave = true;
			cameraOffset = 69 - y;
		} else {
			hasSave = false;
			cameraOffset = 0;
		}
	}
	
	private void drawOptionBox(int x, int y, int text1, int text2, int text3, int text4) {
		// Medir la línea más ancha para ajustar la caja
		int maxWidth = 0, marginY = 4;
		int textHeight = graphics.getFont().getHeight();
		int totalHeight = 0;
	    int numLines = 4;
	    if (233 != text1) {
	        totalHeight += textHeight + 8;
	        int textWidth = textRenderer.stringWidth(hudFont, text1);
	        maxWidth = textWidth;
	        numLines--;
	    }
	    if (233 != text2) {
			totalHeight += textHeight;
			int textWidth = textRenderer.stringWidth(hudFont, text2);
		    if (textWidth > maxWidth) maxWidth = textWidth;
		    numLines--;
		}
	    if (233 != text3) {
			totalHeight += textHeight;
			int textWidth = textRenderer.stringWidth(hudFont, text3);
		    if (textWidth > maxWidth) maxWidth = textWidth;
		    numLines--;
		}
	    if (233 != text4) {
			totalHeight += textHeight;
			int textWidth = textRenderer.stringWidth(hudFont, text4);
		    if (textWidth > maxWidth) maxWidth = textWidth;
		    numLines--;
		}
	
	    // Sombra
	    graphics.setColor(0x6666);
	    graphics.fillRoundRect(6, 40 + marginY * numLines, maxWidth + 8, totalHeight, 5, 5);
	
		// Fondo blanco con bordes redondeados
		graphics.setColor(0xFFFFFF);
		graphics.fillRoundRect(6, 40 + marginY * numLines, maxWidth + 7, totalHeight, 5, 5);
	
		// Dibujar el texto
		graphics.setFont(hudFont);
		graphics.setColor(0x000000);
		textRenderer.drawText(text1, 10, 44 + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawText(text2, 10, 44 + textHeight + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawText(text3, 10, 44 + textHeight * 2 + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		textRenderer.drawText(text4, 10, 44 + textHeight * 3 + marginY * numLines, Graphics.TOP | Graphics.LEFT);
		if(y < 80) {
			hasSave = true;
			cameraOffset = 79 - y;
		} else {
			hasSave = false;
			cameraOffset = 0;
		}
	}

}
