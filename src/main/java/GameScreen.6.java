import javax.microedition.lcdui.game.GameCanvas;

public class GameScreen extends GameCanvas implements Runnable {

	// Indica se o último save foi gravado
	public boolean dirty = false;

	// Posição do jogador em ponto fixo 16.16
	public int playerX;
	public int playerY;

	// Velocidade horizontal e vertical do jogador
	public int actionTimer;
	public int velocityY;

	// 1 = esquerda, 2 = direita
	public short facing;
	public short state;
	public int stateTimer;
	public short actionType;
	public short animFrame;
	public short ammo;
	public int bonusCount;

	// Posição da plataforma em criação
	public int platformX;
	public int platformY;

	// Tempo gasto na fase
	public int elapsedTime;
	public int extraCount;
	public byte mode;
	public int extraValue;
	public boolean flagged;
	public boolean visible;

	// Fase contra o relógio
	public boolean hardMode;
	public int fadeLevel;
	public int[][] grid;
	public boolean toggled;
	public short ammo2;
	public short countdown;

	// Dimensões do mapa
	public int mapWidth;
	public int mapHeight;

	// Tempo limite da fase
	public int baseTimer;
	public short cellX;

	// Posição da câmera
	public int cameraX;
	public int baseY;
	public int cameraTargetX;
	public int cameraTargetY;

	public int[][] hazards2;
	public int[][] tileData;
	public int[][] enemies;
	public int[][] effects;
	public byte[] bestMoves;
	public int[] bestTimes;

	// Plataforma atual (0 a 2)
	public short focusIndex = 0;
	public short direction = 0;

	public static int[][] bases;
	public static int[] buttons;
	public short debrisIndex = 0;
	public static int[][] debris;
	public static int[][] dropItems;
	public static long[][] coinStates;

	private short inputDir;
	private boolean forceRedraw;

	// Dados da flecha
	private short cameraX2;
	private int shotX;
	private int shotY;
	private int reviveTimer;
	private short lastDirection;
	private short aimDirection;

	// Partículas
	public short activeParticles = 0;
	private int[][] buffs;
	private short obstacleCount;
	public short healthPoints = 0;
	private short spareCounter;

	// Ponteiro para a midlet
	public GulosTale midlet = null;

	public short gamePhase = 3;
	public short previousState = 3;

	// Indica se deve acontecer transição de fluxo entre mapas
	public boolean pendingExit = false;

	public byte world = 0;
	public byte difficultyChoice = 0;
	// Indica o nível que está carregado
	public int levelIndex = 0;

	public int frameDelay;
	public int maxTime = 0;
	public int frameCount = 0;
    public long clock = 0L;

	// Análise de tempo
	public int frameDelta = 0;

	public boolean animating = false;

	public int animOffset = 0;

	public int animTimer2 = 0;

	// Indica se estamos na primeira execução de um loop de game
	public boolean firstRun = true;

	short menuPhase;
	short cursorIndex2;
	short menuDelay;

	public short currentCell = 0;

	boolean hasSave = false;

	int cameraOffset = 0;

	boolean cameraSmooth = true;

	private void updateCamera() {
        int	spareA = 0;
        int	spareB = 0;

        // Velocidade em função do intervalo de frame
        int speed = (500 / (this.frameDelta + 1));

        // Determina o ponto central
		this.cameraTargetX = (this.playerX >> 16) - 88;

		if (this.hasSave) {
			this.cameraTargetY = this.baseY - this.cameraOffset;

			this.hasSave = false;
            this.cameraSmooth = false;
        }
        else {
            // Calcula posição de câmera em função da altura do jogador
            this.cameraTargetY = (this.playerY >> 16) + 60 - 204;

            // Filtra distancia de Y
            if ((this.playerY >> 16) < this.baseY + 60 || (this.playerY >> 16) > this.baseY - 60 + 204) {
                this.cameraSmooth = false;
            }
        }

        // Define limites
		if (this.cameraTargetY < 0) {
        	this.cameraTargetY  = 0;
		} else if (this.cameraTargetY > this.mapHeight - 204) {
        	this.cameraTargetY  = this.mapHeight - 204;
		}

		if (this.cameraTargetX < 0) {
        	this.cameraTargetX  = 0;
		} else if (this.cameraTargetX > this.mapWidth - 176) {
        	this.cameraTargetX  = this.mapWidth - 176;
		}

        // Ajusta a velocidade
		if (speed == 0) {
        	speed++;
        }

		spareA = (Math.abs(this.cameraX - this.cameraTargetX) << 16) / (speed << 16);
		// Adiciona um ajuste fixo
		spareA += 6;
		spareB = (Math.abs(this.baseY - this.cameraTargetY) << 16) / (speed << 16);
		// Adiciona um ajuste fixo  (para que nunca seja 0)
		spareB += 6;

		// Realiza a correção
        if (!this.cameraSmooth) {
            // Corrige y
            if (this.baseY < this.cameraTargetY) {
                // Ajusta com a velocidade
                this.baseY += spareB;

                // Limite
                if (this.baseY > this.cameraTargetY) {
                    this.baseY = this.cameraTargetY;
                }
            } else if (this.baseY > this.cameraTargetY) {
                this.baseY -= spareB;

                // Limite
                if (this.baseY < this.cameraTargetY) {
                    this.baseY = this.cameraTargetY;
                }
            }
        }

		// Corrige o x
	 	if (this.cameraX < this.cameraTargetX) {
            // Ajusta com a velocidade
            this.cameraX += spareA;

            // Limite
            if (this.cameraX > this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
		} else if (this.cameraX > this.cameraTargetX) {
            this.cameraX -= spareA;

            // Limite
            if (this.cameraX < this.cameraTargetX) {
                this.cameraX = this.cameraTargetX;
            }
        }

	 	// Volta ao modo suave quando não há velocidade vertical
		if (0 == this.velocityY) {
        	this.cameraSmooth   = true;
        }
	}


	/////////////////////////////////////////////////////////////////////////////////////
	// Métodos de controle de estado
	/////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Decrementa o contador de estado e volta a caminhar quando ele se esgota
	 */
	private void tickTimer() {
		this.stateTimer++;
		this.stateTimer -= 65536;

		if (this.stateTimer <= 65536) {
			this.requestTrack(5, 0);
			// Executa movimentação
			this.updateWalking();
		}
	}


	/**
	 * Ao fim da contagem decide o próximo nível ou a tela de resultado
	 */
	private void advanceTimer() {
		this.stateTimer += 65536;

		if (this.stateTimer >= 786432) {
			if (this.inputDir != 0) {
				if (this.forceRedraw) {
					this.world = (byte)this.inputDir;

					// Pula para o primeiro nível
					this.loadLevel((this.world - 1) * 6);

					// Nova fase
					this.firstRun = true;
				} else {
					this.loadLevel((this.world - 1) * 6 + this.inputDir);
				}
			} else if (this.difficultyChoice != 0) {
				if (this.world == 1) {
					if (this.difficultyChoice < 1) {
						this.loadLevel(this.difficultyChoice + 1);
					} else {
						if (this.pendingExit) {
							this.menuPhase = 0;
							this.cursorIndex2 = 1;
							this.menuDelay = 8;
                            this.gamePhase = 3;

                            this.firstRun  = true;
						} else {
							this.difficultyChoice = -1;

                            this.world = 2;
							this.loadLevel((this.world - 1) * 6);

                            this.firstRun  = true;

							this.pendingExit = false;
							this.previousState = this.cursorIndex2;
							this.cursorIndex2 = 0;
                            this.gamePhase = 4;
                        }
					}
				} else {
					// Indica se a fase foi concluída com sucesso
					boolean breaking = true;

					if (this.hardMode) {
						if (this.elapsedTime <= this.baseTimer) {
							// Novo recorde de tempo
							if (this.elapsedTime < this.bestTimes[this.levelIndex] || this.bestTimes[this.levelIndex] == -1) {
								this.bestTimes[this.levelIndex] = this.elapsedTime;
                                this.dirty = this.midlet.saveGame();
                            }
						} else {
							breaking = false;
                        }
					} else {
						if (this.difficultyChoice == 5) {
							this.bestMoves[this.levelIndex] = 1;
                            this.dirty = this.midlet.saveGame();
						} else {
							if (this.mode < this.cellX) {
								breaking = false;
							} else if (this.mode > this.bestMoves[this.levelIndex]) {
								this.bestMoves[this.levelIndex] = this.mode;
                                this.dirty = this.midlet.saveGame();
                            }
                        }
                    }

					this.animating = false;

					this.animTimer2 = 0;
					this.animOffset = 0;

					this.menuDelay = 2;

					this.menuPhase = 2;

					this.cursorIndex2 = breaking ? (byte)1 : (byte)0;

					this.gamePhase = 6;

					this.firstRun = true;
	        	}
	        }
        }
	}

	private void resetState() {
		this.stateTimer = 0;
		this.state = 0;

		this.actionType = 1;
		this.animFrame = 5;

		if (this.frameDelay == 50) {
			// Atualiza ação de corrida
			this.updateRunning();
		} else if (this.frameDelay == 51 || this.frameDelay == 49) {
			// Atualiza ação de pulo
			this.spawnPlatform();
		}  else if (this.frameDelay == 54 || this.frameDelay == 52) {
			this.stateTimer = 0;
			this.state = 1;

			this.actionType = 4;
			this.animFrame = 6;
		}
	}

	private void updateRunning() {
		if (this.state != 2) {
			this.stateTimer = 0;
			this.state = 2;

			this.actionType = 1;
			this.animFrame = 0;

			this.velocityY = 14592;
			this.actionTimer = 0;

			this.requestTrack(14, 0);

			this.clearKeyState();
		} else {
			if (this.ammo2 > 0) {
				this.stateTimer += 2 * 393 * this.frameDelta;
			}
		}

		// Direção para a cabeça virada
		if (this.frameDelay == 52) {
			this.facing = 1;
			this.actionTimer = -3 * 1664;
		} else if (this.frameDelay == 54) {
			this.facing = 2;
			this.actionTimer = 3 * 1664;
		} else if ((this.frameDelay == 51 || this.frameDelay == 49)) {
			// Atualiza ação de pulo
			this.spawnPlatform();
		}
	}

	/**
	 * Realiza a movimentação do jogador
	 */
	private void updateMoving() {
		this.stateTimer += 3 * 262 * this.frameDelta;

		if (this.stateTimer >> 16 >= 4) {
			this.stateTimer = 0;

			this.actionType = 1;
			this.animFrame = 0;
		} else if (this.stateTimer >= 131072 && (this.playerY >> 16) <= this.bases[this.focusIndex][1]) {
			// Impulso horizontal conforme a distância até a plataforma
			if (this.direction == 0) {
				this.actionTimer = -3 * 1920 - (264 * ((this.playerX >> 16) - this.bases[this.focusIndex][0] - 30));
			} else if (this.direction == 1) {
				this.actionTimer = 3 * 1920 - (264 * ((this.playerX >> 16) - this.bases[this.focusIndex][0]));
            }
        }

		if (this.frameDelay == 52) {
			this.facing = 1;
			this.actionTimer = -3 * 1664;
		} else if (this.frameDelay == 54) {
			this.facing = 2;
			this.actionTimer = 3 * 1664;
		} else if ((this.frameDelay == 51 || this.frameDelay == 49) && (this.playerY >> 16) > this.bases[this.focusIndex][1] + 30) {
			this.updateJumping();

			this.spawnPlatform();
		}
	}

	/**
	 * Realiza a criação de Plataforma
	 */
	private void spawnPlatform() {
		int distX, distY, luke = 0;

		if (this.state != 6 && this.state != 3) {
			// Usa a próxima das 3 plataformas
			this.focusIndex++;
			this.focusIndex %= 3;

			// Para a Esquerda
			if (this.frameDelay == 49) {
				this.facing = 1;
				this.direction = 0;
				this.platformX = (this.playerX >> 16) - 30 - 12;
				// Fora do mapa à esquerda
				if (this.platformX < -7) {
					// Cancela plataforma
					this.focusIndex--;
					this.focusIndex = (this.focusIndex < 0) ? 2 : this.focusIndex;

					this.clearKeyState();
					return;
				}
				// Para a Direita
			} else if (this.frameDelay == 51) {
				this.facing = 2;
				this.direction = 1;
				this.platformX = (this.playerX >> 16) + 12;
				// Fora do mapa à direita
				if (this.platformX > (this.mapWidth - 30 + 7)) {
					// Cancela plataforma
					this.focusIndex--;
					this.focusIndex = (this.focusIndex < 0) ? 2 : this.focusIndex;

					this.clearKeyState();
					return;
				}
			} else {
				this.direction = 2;
				this.platformX = (this.playerX >> 16) - 12;
			}

			// Alinha a altura ao grid de 30
			this.platformY = ((this.playerY >> 16)) - ((this.playerY >> 16) % 30) - 30;

			this.platformY = ((this.playerY >> 16) - this.platformY > 30) ? this.platformY + 30 : this.platformY;

			// Alinha com o grid
			this.platformX = (this.platformX % 30 > 15) ? ((this.platformX - (this.platformX % 30)) + 30) : (this.platformX - (this.platformX % 30));

			if (this.isBlocked(this.platformX, this.platformY) || this.isBlocked(this.platformX + ((this.facing == 1) ? 30 : -30), this.platformY)) {
				// Cancela plataforma
				this.focusIndex--;
				this.focusIndex = (this.focusIndex < 0) ? 2 : this.focusIndex;

				this.clearKeyState();
				return;
			}

			this.bases[this.focusIndex][0] = this.platformX;
			this.bases[this.focusIndex][1] = this.platformY;
			this.bases[this.focusIndex][3] = 229376;

			// Nenhum inimigo apoiado
			this.bases[this.focusIndex][5] = -1;

			for (luke = 0; luke < this.enemies.length; luke++) {
				// Apenas inimigos ativos, não atingidos e livres
				if ((this.enemies[luke][6] & 1) != 0 && (this.enemies[luke][6] & 8) == 0 && (this.enemies[luke][6] & 4) == 0) {
					distY = Math.abs((this.bases[this.focusIndex][1] + 15) - (this.enemies[luke][9] - 12));
					distX = Math.abs((this.bases[this.focusIndex][0] + 15) - this.enemies[luke][8]);

					if ((distX <= 15) && distY <= 15) {
						// Ajusta a plataforma sob o inimigo
						this.bases[this.focusIndex][3] = 114688;
						this.bases[this.focusIndex][1] = this.enemies[luke][9] - 30;
						this.bases[this.focusIndex][0] = this.enemies[luke][8] - 15;
						this.bases[this.focusIndex][5] = luke;

						this.enemies[luke][6] |= 4;

						if (this.enemies[luke][2] == 5) {
							this.effects[this.enemies[luke][11]][2] = 0;
						}

						break;
					}
				}
			}

			this.requestTrack(1, 0);

			this.stateTimer = 0;
			this.state = 6;
			this.actionType = 2;
			this.animFrame = 10;

			this.actionTimer = 0;
			this.velocityY = 0;
		}

		// Limpa perturbações do teclado
		this.clearKeyState();

		// Fases de crescimento da plataforma
		if (this.bases[this.focusIndex][3] > 54 * 4096) {
			this.stateTimer = 0;
			this.bases[this.focusIndex][4] = 0;
		} else if (this.bases[this.focusIndex][3] > 52 * 4096) {
			this.stateTimer = 65536;
			this.bases[this.focusIndex][4] = 1;
		} else {
			if (this.bases[this.focusIndex][3] != 0) {
				if (this.bases[this.focusIndex][5] == -1) {
					this.bases[this.focusIndex][4] = 2;
				} else {
					this.bases[this.focusIndex][4] = 3;
				}
			}

			if (this.bonusCount == 1) {
				this.resetState();
				this.bonusCount = 0;
				return;
			}

			this.velocityY = 13762 + (288 * ((this.playerY >> 16) - this.bases[this.focusIndex][1] - 30));
			this.fadeLevel = 0;
			this.stateTimer = 0;
			this.state = 3;
			this.actionType = 4;
			this.animFrame = 1;
        }
	}

	/**
	 * Realiza a movimentação do jogador
	 */
	private void updateWalking() {
		if (this.state != 1) {
			this.stateTimer = 0;
			this.state = 1;

			this.actionType = 4;
			this.animFrame = 6;
		}

		this.stateTimer += 3 * 262 * this.frameDelta;

		if (this.frameDelay == 50) {
			// Atualiza a movimentação de corrida
			this.updateRunning();
        } else if (this.frameDelay == 51 || this.frameDelay == 49) {
			// Atualiza ação de pulo
			this.spawnPlatform();
		} else {
			if (this.frameDelay == 52) {
				this.facing = 1;
				this.actionTimer -= 24 * this.frameDelta;
			} else if (this.frameDelay == 54) {
				this.facing = 2;
				this.actionTimer += 24 * this.frameDelta;
			}

			// Parado
			if (this.actionTimer == 0) {
				this.resetState();
			}
		}
	}

	private void updateJumping() {
		if (this.state != 4) {
			this.stateTimer = 0;
			this.state = 4;

			this.actionType = 1;
			this.animFrame = 0;
		} else {
			if (this.ammo2 > 0) {
				this.stateTimer += 2 * 393 * this.frameDelta;
			}
		}

		if (this.frameDelay == 51 || this.frameDelay == 49) {
			// Atualiza ação de pulo
			this.spawnPlatform();
		} else {
			if (this.frameDelay == 52) {
				this.facing = 1;
				this.actionTimer = -3 * 1664;
			} else if (this.frameDelay == 54) {
				this.facing = 2;
				this.actionTimer = 3 * 1664;
			}
		}
	}

	private void updateFinal() {
		if (this.state != 7) {
			if (this.state == 6) {
				this.bases[this.focusIndex][4] = 2;
			}

			this.stateTimer = 0;
			this.state = 7;

			this.actionType = 1;
			this.animFrame = 12;

			this.velocityY = 13056;

			if (this.facing == 1) {
				this.actionTimer = 0;
			} else {
				this.actionTimer = 0;
			}

			this.requestTrack(9, 0);
		}

		if (this.velocityY < 0) {
			this.updateJumping();
		}
	}

	private void spawnParticles(int anchorX, int anchorY) {
		// Gera 3 partículas
		this.obstacleCount = 0;
		int luke = 0;

		for (; luke < 3; luke++) {
			this.buffs[this.healthPoints + luke][0] = anchorX;
			this.buffs[this.healthPoints + luke][1] = anchorY;

			// Velocidade
			this.buffs[this.healthPoints + luke][3] = (this.frameCount * (anchorX + (anchorY / (luke + 1))) % 7 + 4) * 1100;

			// Define a direção, equilibrando esquerda e direita
			if (this.obstacleCount > 1) {
				this.buffs[this.healthPoints + luke][4] = 2;
			} else if (this.obstacleCount < -1) {
				this.buffs[this.healthPoints + luke][4] = 1;
			} else {
				if (((this.frameCount * (anchorX + (anchorY / (luke + 1)))) % 10) < 5) {
					this.buffs[this.healthPoints + luke][4] = 1;
					this.obstacleCount++;
				} else {
					this.buffs[this.healthPoints + luke][4] = 2;
					this.obstacleCount--;
				}
			}

			this.buffs[this.healthPoints + luke][5] = 1;

			// Incrementa o contador de partículas ativas
			this.activeParticles++;
		}

		this.healthPoints += luke;
		this.healthPoints = (this.healthPoints >= 9) ? (short)0 : this.healthPoints;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Métodos de controle das entidades
	///////////////////////////////////////////////////////////////////////////////////
	private void updateEntities() {
		int startY = 0, luke = 0, spareA = 0;

		// Animação do impacto
		if (this.buttons[2] > -1) {
			this.buttons[2] += 786 * this.frameDelta;

		 	if ((this.buttons[2] >> 16) > 3) {
	   			this.buttons[2] = -1;
	   		}
		}

		for (luke = 0; luke < 3; luke++) {
			if (this.debris[luke][2] > 0) {
				this.debris[luke][2] -= this.frameDelta;
			}
		}

		// Atualiza as partículas na tela
		if (0 < this.activeParticles) {
			for (luke = 0; luke < 9; luke++) {
					if (this.buffs[luke][5] == 1) {
						this.buffs[luke][3] -= 39 * this.frameDelta;

						startY = this.buffs[luke][3] * this.frameDelta;
						this.buffs[luke][1] -= startY;

						if (this.buffs[luke][4] == 1) {
							this.buffs[luke][0] -= (1310 * this.frameDelta * 2);
						} else {
							this.buffs[luke][0] += (1310 * this.frameDelta * 2);
						}

						// Desliga a partícula abaixo da tela
						if ((this.buffs[luke][1] >> 16) > (this.baseY + 204)) {
							this.buffs[luke][5] = 0;

							this.activeParticles--;
						}
					}
			}
		}

		// Atualiza a flecha
		if (this.cameraX2 > 0) {
			this.reviveTimer -= 26 * this.frameDelta;
			this.shotY -= this.reviveTimer * this.frameDelta;

			// Velocidade horizontal
			if (this.lastDirection == 2) {
				this.shotX += 1310 * this.frameDelta * 6;

				if ((this.shotX >> 16) > this.cameraX + 176 + 30) {
					// Para quando sair da tela
					this.cameraX2 = 0;
				}
			} else {
				this.shotX -= 1310 * this.frameDelta * 6;

				if ((this.shotX >> 16) < this.cameraX - 30) {
					// Para quando sair da tela
					this.cameraX2 = 0;
				}
			}


			// Verifica impacto da flecha com os inimigos
			for (luke = 0; luke < this.enemies.length; luke++) {
				if ((this.enemies[luke][6] & 1) == 0 || (this.enemies[luke][6] & 4) != 0 || (this.enemies[luke][6] & 8) != 0) {
					continue;
				}

				// Retorna true se 2 caixas delimitadoras se sobrepoem na tela
				if (midlet.boxesOverlap(this.shotX >> 16, this.shotY >> 16, 30, 30, this.enemies[luke][8] - 12, this.enemies[luke][9] - 25, 24, 25)) {
					if (this.enemies[luke][2] == 5) {
						this.effects[this.enemies[luke][11]][2] = 0;
					}

					this.spawnDebris(luke);

					// Marca o inimigo como atingido
					this.enemies[luke][6] |= 8;

					this.enemies[luke][14] = 9984;

					// Posição do impacto
					this.buttons[0] = this.enemies[luke][8] - 12 - 6;
					this.buttons[1] = this.enemies[luke][9] - 25 - 6;
					this.buttons[2] = 0;

					if (this.countdown == 0) {
						this.aimDirection = 0;
					} else {
						this.spawnParticles(this.shotX, this.shotY);
					}


					// Indica que a flecha já foi utilizada
					this.cameraX2 = 0;

					break;
				}
			}
			if (this.cameraX2 > 0) {
	   			// Verifica impacto da flecha com os itens do mapa
	   			for (luke = 0; luke < this.hazards2.length; luke++) {
	   				if (this.hazards2[luke][3] != 5 || this.hazards2[luke][6] != 0) {
	   					continue;
	   				}

					// Item presente na célula atual
					if ((this.hazards2[luke][8] & (1 << this.currentCell)) == 0) {
						continue;
					}

					// Retorna true se 2 caixas delimitadoras se sobrepoem na tela
					if (midlet.boxesOverlap(this.shotX >> 16, this.shotY >> 16, 30, 30, this.hazards2[luke][0], this.hazards2[luke][1], 30, 30)) {
						// Desliga o item
						this.hazards2[luke][6] = 1;

						this.spawnParticles(this.hazards2[luke][0] << 16, this.hazards2[luke][1] << 16);

						// Posição do impacto
						if (this.hazards2[luke][0] - (this.shotX >> 16) < 0) {
							this.buttons[0] = (this.shotX >> 16) - 9;
							this.buttons[1] = this.shotY >> 16;
						} else {
							this.buttons[0] = this.hazards2[luke][0] - 9;
							this.buttons[1] = this.hazards2[luke][1];
						}

						this.buttons[2] = 0;

						if (this.countdown == 0) {
							this.aimDirection = 0;
						} else {
							this.spawnParticles(this.shotX, this.shotY);
						}

						// Indica que a flecha já foi utilizada
						this.cameraX2 = 0;

						break;
					}
				}
	   		}
		}

		// Encolhe as plataformas e solta o inimigo apoiado quando acabam
		for (luke = 0; luke < 3; luke++) {
			if (this.bases[luke][3] > 0) {
				this.bases[luke][3] -= this.frameDelta * 97;

				if (this.bases[luke][3] <= 0 && this.bases[luke][5] != -1 && this.enemies[luke][2] != 4) {
					this.spawnDebris(this.bases[luke][5]);

					// Remove o inimigo
					this.enemies[this.bases[luke][5]][6] &= ~1;
				}
			}
		}

		// Barreiras móveis do mapa
		for (luke = 0; luke < this.hazards2.length; luke++) {
			startY = 0;
			switch (this.hazards2[luke][3]) {
				// Móvel vertical
				case 1: {
					if (this.playerY >> 16 >= this.hazards2[luke][1] + (this.hazards2[luke][7] >> 16)
							&& this.playerY >> 16 <= this.hazards2[luke][1] + (this.hazards2[luke][7] >> 16) + 15
							&& (this.playerX >> 16) + 12 >= this.hazards2[luke][0]
							&& (this.playerX >> 16) - 12 <= this.hazards2[luke][0] + this.hazards2[luke][2]) {
						// Jogador sobre a barreira
						startY = 1;
					}
				} break;
				// Móvel horizontal
				case 2: {
					if ((this.playerY >> 16) == this.hazards2[luke][1]) {
						if ((this.playerX >> 16) + 12 >= this.hazards2[luke][0] + (this.hazards2[luke][7] >> 16)
								&& (this.playerX >> 16) - 12 <= this.hazards2[luke][0] + (this.hazards2[luke][7] >> 16) + this.hazards2[luke][2]) {
							// Jogador sobre a barreira
							startY = 1;

							// Mantém diferença do início à posição do jogador
							spareA = (this.playerX >> 16) - (this.hazards2[luke][0] + (this.hazards2[luke][7] >> 16));
                        }
                    }
				} break;
				default: break;
			}

			if (this.hazards2[luke][4] > 0) {
				this.hazards2[luke][7] += this.hazards2[luke][6] * this.frameDelta;

				// Inverte o sentido nos limites
				if (this.hazards2[luke][7] >= this.hazards2[luke][4] << 16) {
					this.hazards2[luke][7] = this.hazards2[luke][4] << 16;

					this.hazards2[luke][6] *= -1;
				} else if (this.hazards2[luke][7] <= 0) {
					this.hazards2[luke][7] = 0;

					this.hazards2[luke][6] *= -1;
				}
			} else {
				this.hazards2[luke][7] += this.hazards2[luke][6] * this.frameDelta;

				// Inverte o sentido nos limites
				if (this.hazards2[luke][7] <= this.hazards2[luke][4] << 16) {
					this.hazards2[luke][7] = this.hazards2[luke][4] << 16;

					this.hazards2[luke][6] *= -1;
				} else if (this.hazards2[luke][7] >= 0) {
					this.hazards2[luke][7] = 0;

					this.hazards2[luke][6] *= -1;
				}
			}

			// Move o jogador junto com a barreira
			if (startY != 0) {
				switch (this.hazards2[luke][3]) {
					case 1: {
						this.playerY = (this.hazards2[luke][1] << 16) + this.hazards2[luke][7];
						this.cameraSmooth = false;
					} break;
					case 2:{
						this.playerX = (this.hazards2[luke][0] + (this.hazards2[luke][7] >> 16) + spareA) << 16;
					} break;
					default: break;
				}
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Métodos privados
	///////////////////////////////////////////////////////////////////////////////


	/**
	 * Deixa um item de coleta na posição do inimigo
	 */
	private void initEffect(int index) {
		this.dropItems[index][3] = 1;
		this.dropItems[index][2] = index % 4;

		this.dropItems[index][0] = this.enemies[index][8] + 1;
		this.dropItems[index][1] = this.enemies[index][9] - 25 + 6;

		this.coinStates[index][0] = 100L;
		this.coinStates[index][1] = 1L;

		this.coinStates[index][2] = this.clock + 100L;
	}

	/**
	 * Cria os destroços do inimigo derrotado
	 */
	private void spawnDebris(int ai) {
		if (this.enemies[ai][17] == 1) {
			// Deixa um item de coleta
			this.initEffect(ai);
		} else if (this.ammo < this.frameDelta % 7) {
			this.debrisIndex++;
			this.debrisIndex %= 3;

			if ((this.frameDelta % 8 - 3 - this.ammo) > 0) {
				this.debris[this.debrisIndex][4] = 1;
		 		this.debris[this.debrisIndex][0] = this.enemies[ai][8] - 10;
		 		this.debris[this.debrisIndex][1] = this.enemies[ai][9] - 25;
			} else {
				this.debris[this.debrisIndex][4] = 0;
		 		this.debris[this.debrisIndex][0] = this.enemies[ai][8] - 6;
		 		this.debris[this.debrisIndex][1] = this.enemies[ai][9] - 25 + 4;
			}

			this.debris[this.debrisIndex][2] = 12000;
			this.debris[this.debrisIndex][3] = 0;
		}
	}

	/**
	 * Retorna a plataforma livre sob o inimigo, ou -1
	 */
	private int findSupportPlatform(int ai) {
		int luke = -1, spareA = 0;

		if (this.enemies[ai][3] == 2) {
			spareA = 12;
		} else {
			spareA = -12;
		}

		for (luke = 0; luke < 3; luke++) {
			if (this.bases[luke][3] > 0 && this.bases[luke][5] == -1) {
				if (((this.enemies[ai][12] >> 16) + spareA) >= this.bases[luke][0] && ((this.enemies[ai][12] >> 16) + spareA) <= this.bases[luke][0] + 30) {
					if ((this.enemies[ai][13] >> 16) > this.bases[luke][1] && (this.enemies[ai][13] >> 16) <= this.bases[luke][1] + 30) {
						return luke;
					}
				}
			}
		}
		return -1;
	}
}
