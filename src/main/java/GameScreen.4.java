import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main rendering, update, input handling and physics component for the game.
 */
public class GameScreen extends GameCanvas implements Runnable{
	private static final int ScreenWidth = 88 * 2;
	private static final int ScreenHeight = 120 * 2;

	public byte world = 0;
	public byte level = 0;

	//Player's X,  Y in fixed point.
	public int playerX;
	public int playerY;
	public int actionTimer;
	//For physics and animation control
	public int velocityY;
	public short facing;
	public short state;
	public int stateTimer;
	public short actionType;
	public short animFrame;
	public int prevX;
	public int prevY;
	public short ammo;
	public int combo;
	public int score;
	public int coinCount2;
	public int hitCount;
	public byte mode;
	public int flashTimer;
	public boolean attackHeld;
	public boolean flashing;
	public boolean hardMode;
	public int fadeLevel;
	public boolean finished;
	public short ammo2;
	public short spawnCount;
	public short[] levelTable;
	public int mapWidth;
	public int mapHeight;
	public int enemyTotal;
	public int bossTimer;
	public int baseTimer;
	public short bgIndex;
	public int imageIndex;
	public short startY;
	public int cameraX;
	public int baseY;

	public int cameraTargetX;
	public int cameraTargetY;
	//0: X
	//1: Y
	//2: Width
	//3: Bitmask of the grid cells it shows up in
	public int[][] platforms;
	public int[][] hazards2;
	public int[][] sprites2;
	public int[][] enemies;
	public int[][] hazards;
	public int[][] effects;
	public byte[] bestMoves;
	public int[] bestTimes;
	public boolean bonusUnlocked;
	public int clipLeft;
	public short effectsLevel;
	public static int[][] bases;
	public static int[] buttons;
	public static int[][] debris;
	public static int[][] coins;
	public static long[][] coinStates;
	private int activeHazard;
	private short cameraX2;
	private short aimDirection;
	private int[][] buffs;
	private short frameIndex;
	public boolean continueAllowed;

	public GulosTale midlet=null;


	public int levelIndex = 0;
	public int optionIndex;
	public int auxValue;

	public int maxTime;
	public int animTimer;

	public long clock;
	public int animOffset;
	public int animTimer2;

	Image[] sprites;

	//File operations
	InputStream dataStream;
	byte[] fileBuffer;
	byte[] saveBuffer;

	public short currentCell = 0;
	//Grid cells: 0-3 neighbour cells (up, right, down, left; -1 if none), 4-7 bounds in tens of pixels
	public short[][] cells;

	private void updateGame(){
		try{ //If something fails,  immediately exit
			updateEntities();
			updateDyingActors();
			
			{
				if (ammo>0){
					updatePlayer();
					//Only if not dead,  perform map scrolling and check for entity updates (and such)
					if (state!=8 && state!=9){
						//Hourglass countdown / countup.
						if (level!=0 && world!=1){
							if (hardMode){
								if (coinCount2<999){
									coinCount2+=GulosTale.currentTimeSeconds()-animTimer;
								}
							}else{
								coinCount2-=GulosTale.currentTimeSeconds()-animTimer;
								if (coinCount2<=0){
									updateFinal();
									ammo=0;
								}
							}
						}
						hitEnemy=-1;
						hitItem=-1;
						hazardIndex=-1;
						hitActor=-1;
						if ((runTriggers() | planNextMove() | checkHazards())!=0){
							if ((state==0 || state==1) && !hasClearPath()){
								updateJumping();
								clearKeyState();
							}
						}else{ //If nothing,  repeat gravity loop.
							if (state==0 || state==1){ //When falling or on top.
								updateJumping();
							}
						}
						collectItems();
						updateEnemiesAndPickups();
						updateScroll();
					}
					animTimer=GulosTale.currentTimeSeconds();
				}else{ //Game over.
					updateFall();
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			midlet.destroyApp(true);
		}
		
		if (sprites[imageIndex]!=null){
			drawHud();
		}
	}

	private int nextFrame(int frame){
		frameIndex=(short)(frame%4);
		if (frameIndex==3){
			frameIndex=1;
		}
		return frameIndex;
	}

	private void centerView(int px,int py){
		//Try to set it,  then keep it inside the map.
		cameraTargetX=px-ScreenWidth/2;
		cameraTargetY=py-ScreenHeight/2;
		if (cameraTargetX<0){
			cameraTargetX=0;
		}
		if (cameraTargetY<0){
			cameraTargetY=0;
		}
		if (cameraTargetX>mapWidth-ScreenWidth){
			cameraTargetX=mapWidth-ScreenWidth;
		}
		if (cameraTargetY>mapHeight-204){
			cameraTargetY=mapHeight-204;
		}
		//Now set the camera.
		cameraX=cameraTargetX;
		baseY=cameraTargetY;
	}


	private void loadLevel(int levelId){
		levelIndex=levelId;
		optionIndex=level;
		level=(byte)(levelId-(world-1)*6);

		coins=null;
		coinStates=null;
		platforms=null;
		hazards2=null;
		enemies=null;
		sprites2=null;
		hazards=null;
		effects=null;
		fileBuffer=null;
		saveBuffer=null;
		//Reset various important variables.
		activeHazard=-1;
		cameraX2=0;
		aimDirection=-1;
		effectsLevel=0;

		hardMode=false;

		mapWidth=GulosTale.levelStats[levelIndex][0]*3/2;
		mapHeight=GulosTale.levelStats[levelIndex][1]*3/2;
		enemyTotal=GulosTale.levelStats[levelIndex][3]*3/2;
		bossTimer=GulosTale.levelStats[levelIndex][4]*3/2;
		baseTimer=GulosTale.levelStats[levelIndex][2];
		bgIndex=(short)GulosTale.levelStats[levelIndex][5];
		imageIndex=0+GulosTale.levelStats[levelIndex][7];
		startY=(short)GulosTale.levelStats[levelIndex][8];

		boolean exists = false;

		//Open the level file.
		fileBuffer=new byte[7];
		saveBuffer=new byte[6];
		//Read errors are ignored; a missing level exits below.
		try{
			dataStream=getClass().getResourceAsStream("myfile.bin");
			while (!exists && dataStream.read(fileBuffer)!=-1){
				//Check if it's the right world / level.
				if (fileBuffer[0]==world && fileBuffer[1]==level){
					exists=true;
					//Platforms,  4 indexes
					platforms=new int[fileBuffer[2]][4];
					for (int i=0;i<fileBuffer[2];i++){
						dataStream.read(saveBuffer,0,3);
						platforms[i][0]=saveBuffer[0]*10*3/2;
						platforms[i][1]=saveBuffer[1]*10*3/2;
						platforms[i][2]=saveBuffer[2]*10*3/2;
					}
					//Hazards,  9 indexes
					hazards2=new int[fileBuffer[3]][9];
					for (int i=0;i<fileBuffer[3];i++){
						dataStream.read(saveBuffer,0,6);
						//0: X
						hazards2[i][0]=saveBuffer[0]*10*3/2;
						//1: Y
						hazards2[i][1]=saveBuffer[1]*10*3/2;
						//2: Width
						hazards2[i][2]=saveBuffer[2]*10*3/2;
						//3: Type of hazard
						hazards2[i][3]=(int)saveBuffer[3];
						//4: Height
						hazards2[i][4]=saveBuffer[4]*10*3/2;
						hazards2[i][5]=saveBuffer[5]*273*3;
					}
					//Sprites,  3 indexes
					sprites2=new int[fileBuffer[4]][4];
					for (int i=0;i<fileBuffer[4];i++){
						dataStream.read(saveBuffer,0,3);
						//0: X
						sprites2[i][0]=saveBuffer[0]*10*3/2;
						//1: Y
						sprites2[i][1]=saveBuffer[1]*10*3/2;
						//2: ID
						sprites2[i][2]=saveBuffer[2];
					}
					//Enemies,  19 indexes
					enemies=new int[fileBuffer[5]][19];
					coins=new int[fileBuffer[5]][4];
					coinStates=new long[fileBuffer[5]][3];
					for (int i=0;i<fileBuffer[5];i++){
						dataStream.read(saveBuffer,0,6);
						//0: X
						enemies[i][0]=saveBuffer[0]*10*3/2;
						//1: Y
						enemies[i][1]=saveBuffer[1]*10*3/2;
						//2: Control class
						enemies[i][2]=saveBuffer[2];
						enemies[i][3]=saveBuffer[3];
						enemies[i][16]=saveBuffer[3]; //Backup of index 3 for resets.
						enemies[i][4]=saveBuffer[4]*10*3/2;
						enemies[i][5]=saveBuffer[5]*10*3/2;
						enemies[i][15]=enemies[i][1];
						//Enemies listed in the level's slot table start hidden and flag their linked sprite.
						enemies[i][17]=0;
						for (int i2=0;i2<GulosTale.slotsA[levelId].length;i2++){
							if (enemies[i][2]!=4){
								if (GulosTale.slotsA[levelId][i2]==i){
									enemies[i][17]=1;
									sprites2[GulosTale.slotsB[levelId][i2]][3]|=(1<<3);
									break;
								}
							}
						}
						enemies[i][18]=0;
					}
					//Hazard-effects,  6 indexes
					hazards=new int[fileBuffer[6]][6];
					for (int i=0;i<fileBuffer[6];i++){
						dataStream.read(saveBuffer,0,6);
						//0: X
						hazards[i][0]=saveBuffer[0]*10*3/2;
						//1: Y
						hazards[i][1]=saveBuffer[1]*10*3/2;
						//2: Min
						hazards[i][2]=saveBuffer[2]*10*3/2;
						//3: Max
						hazards[i][3]=saveBuffer[3]*10*3/2;
						//4: Level RefID
						hazards[i][4]=saveBuffer[4];
						//5: ID
						hazards[i][5]=saveBuffer[5];
					}
				}else{
					//Skip the level (if not found)
					dataStream.skip(fileBuffer[2]*3+fileBuffer[3]*6+fileBuffer[4]*3+fileBuffer[5]*6+fileBuffer[6]*6);
				}
			}
			dataStream.close();
		}catch (Exception e){}
		
		if (!exists){
			//Exit from the app because the level doesn't exist in the file.
			midlet.destroyApp(true);
		}

		for (int i=0;i<enemies.length;i++){
			if (enemies[i][2]==5){
				enemies[i][11]=effectsLevel;
				effectsLevel++;
			}
		}
		if (effectsLevel>0){
			effects=new int[effectsLevel][5];
			//Initialize variables.
			for (int i=0;i<effectsLevel;i++){
				effects[i][0]=0;
				effects[i][1]=0;
				effects[i][2]=0;
				effects[i][3]=0;
				effects[i][4]=0;
			}
		}

		if (level==0 && optionIndex!=-1){
			int startFrom=0;
			if (optionIndex==0){
				while (startFrom<hazards.length && hazards[startFrom][4]!=8){
					startFrom++;
				}
			}else{
				while (startFrom<hazards.length && hazards[startFrom][5]!=optionIndex){
					startFrom++;
				}
			}
			//Center the screen on the player then.
			playerX=(hazards[startFrom][0]+15)<<16;
			playerY=(hazards[startFrom][1]+60)<<16;
			centerView(hazards[startFrom][0]+15,hazards[startFrom][1]+75);
		}else{
			//Start from the level's default position.
			playerX=(enemyTotal)<<16;
			playerY=(bossTimer)<<16;
			centerView(enemyTotal,bossTimer);
		}

		//Sudden Death mode activated with at least 20 moves
		if (bestMoves[levelIndex]>=20 && continueAllowed){
			hardMode=true;
			//Do level modifications.
			for (int i2=0;i2<sprites2.length;i2++){
				sprites2[i2][3]=0;
			}
			for (int i=0;i<enemies.length;i++){
				enemies[i][17]=0;
			}
		}
		//Reset player stats and settings.
		resetLevelState();

		if (level==0){
			int levelsDone=1;
			int levelsDone2=0;
			//Count the levels whose best result reaches the level's target.
			for (int i=1;i<bestMoves.length;i++){
				if (bestMoves[i]<GulosTale.levelStats[i][5]){
					levelsDone2+=0;
				}else{
					levelsDone2++;
				}
			}
			for (int i=0;i<hazards2.length;i++){
				if (hazards2[i][3]==6){
					if ((hazards2[i][4]*2/10/3)<=levelsDone2){
						if (hazards2[i][7]<=3*65536){
							hazards2[i][7]=3*65536;
						}
						hazards2[i][6]=1;
					}
				}
			}
			//Check if the bonus level is available: exactly 4 of the world's first 5 levels have a time.
			levelsDone2=0;
			for (int k=0;k<5;k++){
				if (bestTimes[(world-1)*6+k]>-1){
					levelsDone2++;
				}
			}
			bonusUnlocked=false;
			if (levelsDone2==4){
				//Unlocked!
				bonusUnlocked=true;
			}
		}
		//Construct the grid of the level for optimizing collisions.
		//One cell: 176 pixels wide,  204 pixels high.
		int wScroll=0;
		int hScroll=0;
		int alignW=0;
		int alignH=0;
		short cellUsedW=(short)(mapWidth/176);
		if (mapWidth%176>0){
			cellUsedW++;
		}
		short cellUsedH=(short)(mapHeight/204);
		if (mapHeight%204>0){
			cellUsedH++;
		}
		cells=null;
		cells=new short[cellUsedW*cellUsedH][8];
		currentCell=0;
		for (wScroll=0;wScroll<mapWidth;wScroll+=176){
			for (hScroll=0;hScroll<mapHeight;hScroll+=204){
				//Above this cell.
				if (hScroll==0){
					cells[currentCell][0]=-1;
				}else{
					cells[currentCell][0]=(short)(currentCell-1);
				}
				//Right of this cell.
				if (wScroll==(cellUsedW-1)*176){
					cells[currentCell][1]=-1;
				}else{
					cells[currentCell][1]=(short)(currentCell+cellUsedH);
				}
				//Under this cell.
				if (hScroll==(cellUsedH-1)*204){
					cells[currentCell][2]=-1;
				}else{
					cells[currentCell][2]=(short)(currentCell+1);
				}
				//Left of this cell.
				if (wScroll==0){
					cells[currentCell][3]=-1;
				}else{
					cells[currentCell][3]=(short)(currentCell-cellUsedH);
				}
				//Bounds of the cell
				cells[currentCell][4]=(short)(wScroll/10);
				cells[currentCell][5]=(short)((wScroll+176)/10);
				cells[currentCell][6]=(short)(hScroll/10);
				cells[currentCell][7]=(short)((hScroll+204)/10);
				//Move onto the next cell.
				currentCell++;
			}
		}
		for (int i=0;i<cellUsedW*cellUsedH;i++){
			//Find the cell holding the default start position, once.
			if (enemyTotal>=cells[i][4]*10 && enemyTotal<cells[i][5]*10){
				if (bossTimer>=cells[i][6]*10 && bossTimer<cells[i][7]*10){
					//That's the cell.
					currentCell=(short)i;
					break;
				}
			}
		}
		//Determine what entities have to do with these cells.
		for (int i=0;i<cellUsedW*cellUsedH;i++){
			//Platforms
			for (int i2=0;i2<platforms.length;i2++){
				if (platforms[i2][0]<cells[i][5]*10 && platforms[i2][0]+platforms[i2][2]>=cells[i][4]*10){
					if (platforms[i2][1]<cells[i][7]*10 && platforms[i2][1]+30>=cells[i][6]*10){
						//This platform is visible. Set it in the cell.
						platforms[i2][3]|=1<<i;
						//Make sure entities on an adjacent cell will still show up / update.
						if (cells[i][0]!=-1){
							platforms[i2][3]|=1<<cells[i][0];
							//Check if this cell is right or left.
							if (cells[cells[i][0]][1]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][0]][1];
							}
							if (cells[cells[i][0]][3]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][0]][3];
							}
						}
						if (cells[i][1]!=-1){
							platforms[i2][3]|=1<<cells[i][1];
						}
						if (cells[i][3]!=-1){
							platforms[i2][3]|=1<<cells[i][3];
						}
						if (cells[i][2]!=-1){
							platforms[i2][3]|=1<<cells[i][2];
							//Check if this cell is right or left.
							if (cells[cells[i][2]][1]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][2]][1];
							}
							if (cells[cells[i][2]][3]!=-1){
								platforms[i2][3]|=1<<cells[cells[i][2]][3];
							}
						}
					}
				}
			}
			//Hazards
			for (int i2=0;i2<hazards2.length;i2++){
				if (hazards2[i2][0]<cells[i][5]*10 && hazards2[i2][0]+hazards2[i2][2]>=cells[i][4]*10){
					if (hazards2[i2][1]<cells[i][7]*10 && hazards2[i2][1]+hazards2[i2][4]>=cells[i][6]*10){
						//This hazard is visible. Set it in the cell.
						hazards2[i2][8]|=1<<i;
						//Make sure entities on an adjacent cell will still show up / update.
						if (cells[i][0]!=-1){
							hazards2[i2][8]|=1<<cells[i][0];
							//Check if this cell is right or left.
							if (cells[cells[i][0]][1]!=-1){
								hazards2[i2][8]|=1<<cells[cells[i][0]][1];
							}
							if (cells[cells[i][0]][3]!=-1){
								hazards2[i2][8]|=1<<cells[cells[i][0]][3];
							}
						}
						if (cells[i][1]!=-1){
							hazards2[i2][8]|=1<<cells[i][1];
						}
						if (cells[i][3]!=-1){
							hazards2[i2][8]|=1<<cells[i][3];
						}
						if (cells[i][2]!=-1){
							hazards2[i2][8]|=1<<cells[i][2];
							//Check if this cell is right or left.
							if (cells[cells[i][2]][1]!=-1){
								hazards2[i2][8]|=1<<cells[cells[i][2]][1];
							}
							if (cells[cells[i][2]][3]!=-1){
								hazards2[i2][8]|=1<<cells[cells[i][2]][3];
							}
						}
					}
				}
			}
		}
		
		//Refresh the session.
		clock=System.currentTimeMillis();
		System.gc();
	}

	private int hitEnemy=-1;
	private int hitItem=-1;
	private int hazardIndex=-1;

	private int hitActor=-1;

	private int findEnemyAt(int px,int py){
		for (int i=0;i<platforms.length;i++){
			if (py==platforms[i][1]){
				if (px>=platforms[i][0] && px<=platforms[i][0]+platforms[i][2]){
					return i;
				}
			}else if (py==platforms[i][1]+30+25){
				if (px>=platforms[i][0] && px<=platforms[i][0]+platforms[i][2]){
					return i;
				}
			}else if (px==platforms[i][0]+platforms[i][2]+12){
				if (py>=platforms[i][1] && py<=platforms[i][1]+30){
					return i;
				}
			}else if (px==platforms[i][0]-12){
				if (py>=platforms[i][1] && py<=platforms[i][1]+30){
					return i;
				}
			}
		}
		for (int i=0;i<hazards2.length;i++){
			if (hazards2[i][3]==3){
				if (py==hazards2[i][1]){ 
					//Top position on the platform.
					if (px>=hazards2[i][0] && px<=hazards2[i][0]+hazards2[i][2]){
						//Within its range on the x axis, too.
						return i+1024;
					}
				}else if (py==hazards2[i][1]+hazards2[i][4]+25){ //Or in bottom position.
					if (px>=hazards2[i][0] && px<=hazards2[i][0]+hazards2[i][2]){
						return i+1024;
					}
				}else if (px==hazards2[i][0]+hazards2[i][2]+12){
					if (py>=hazards2[i][1] && py<=hazards2[i][1]+hazards2[i][4]){
						return i+1024;
					}
				}else if (px==hazards2[i][0]-12){
					if (py>=hazards2[i][1] && py<=hazards2[i][1]+hazards2[i][4]){
						return i+1024;
					}
				}
			}
		}
		return -1;
	}

	private void setActorTarget(int e){
		int i=findEnemyAt(enemies[e][0],enemies[e][1]);
		enemies[e][11]=i;
	}

	private void resetLevelState(){
		if (hardMode){
			//Force remaining time.
			baseTimer=GulosTale.levelStats[levelIndex][6];
			coinCount2=0;
		}else{
			coinCount2=baseTimer;
		}
		prevX=playerX;
		prevY=playerY;
		ammo=5;
		actionTimer=0;
		velocityY=0;
		facing=1;
		state=0;
		stateTimer=0;
		actionType=1;
		animFrame=5;

		flashTimer=0;
		attackHeld=false;
		fadeLevel=1;
		ammo2=0;
		cameraX2=0;
		mode=0;

		for (int i=0;i<sprites2.length;i++){
			if (hardMode){
				sprites2[i][3]=0;
			}else if ((sprites2[i][3]&(1<<3))==0){
				sprites2[i][3]=1;
			}
		}
		for (int i=0;i<coins.length;i++){
			coins[i][3]=0;
		}
		for (int i=0;i<enemies.length;i++){
			if (enemies[i][2]!=5){
				//Set up which platform or hazard it's standing on.
				setActorTarget(i);
			}
			if (i==1){
				int heavy=0;
			}
			enemies[i][3]=enemies[i][16];
			enemies[i][8]=enemies[i][0];
			enemies[i][9]=enemies[i][1];
			enemies[i][12]=enemies[i][0]<<16;
			enemies[i][13]=enemies[i][1]<<16;
			enemies[i][7]=0;
			enemies[i][10]=0;
			enemies[i][6]=1;
		}
		for (int i=0;i<effectsLevel;i++){
			effects[i][0]=0;
			effects[i][1]=0;
			effects[i][2]=0;
			effects[i][3]=0;
			effects[i][4]=0;
		}
		//Refresh their times.
		for (int i=0;i<hazards2.length;i++){
			hazards2[i][7]=0;
			if (hazards2[i][3]>=4){
				hazards2[i][6]=0;
			}else{
				hazards2[i][6]=hazards2[i][5];
			}
		}
		//Set all projectiles to inactive
		for (int i=0;i<3;i++){
			bases[i][0]=0;
			bases[i][1]=0;
			bases[i][3]=0;
			bases[i][4]=0;
			bases[i][5]=-1;
		}
		//Set all items as inactive.
		for (int i=0;i<9;i++){
			buffs[i][0]=0;
			buffs[i][1]=0;
			buffs[i][2]=0;
			buffs[i][3]=0;
			buffs[i][4]=0;
			buffs[i][5]=0;
		}
		for (int i=0;i<3;i++){
			debris[i][0]=0;
			debris[i][1]=0;
			debris[i][2]=0;
			debris[i][4]=0;
			debris[i][3]=0;
		}
		buttons[0]=0;
		buttons[1]=0;
		buttons[2]=-1;
		
		aimDirection=-1;
		
		stateTimer=12*65536;
		state=8;

		maxTime=3000;
		animTimer2=0;
		animOffset=0;
	}

}
