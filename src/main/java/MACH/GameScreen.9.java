package MACH;

import java.io.InputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public class GameScreen extends GameCanvas implements Runnable, PlayerListener {


	public static int screenWidth=208;
	public static int screenHeight=208;
    public static StringBuffer[] labels2;
	public byte currentTrack;


	// Game screens & phases

	static final byte GAME=0x7;
	public boolean forceRedraw=false;
	public boolean paused=false;
	// Game loop state
	public long startTime2;
	public long startTime=0;
	public long delay;

	// Key handling
	public int currentKeys;
	public int[] keyBuffer;
	public int[] pendingRelease;
	
	public int angularSpeed;
	public int energy;




	//Loaded resources
	public byte loadedCount;
	public byte[] loadedFlags;
	public byte[] layerFlags;
    // Layout
	public RandomSource leftLayer;




	public void updateCursor(){
	if(screen!=GAME){return;}
	int t=eventCounter;
	if((choice==1)&&(cursorIndex!=-1)&&(angularSpeed!=1)&&(needsRedraw==0)){
	// Same cursor as last time: play its sound unless energy is 400, and return without updating
	// lastCursorIndex.
	if(cursorIndex==lastCursorIndex){
	if(energy!=400){playSound(cursorIndex,0,choice,1);}
	return;
	}
	}
	if(energy==400){stopPlayer(0);}
	lastCursorIndex=cursorIndex;
	}

	public StringBuffer header=null;
	public StringBuffer[] labels;

	public short[][] collisionMaps;
	public short[][] backgroundMaps;
	public short[][] levelMaps;
	public short[][] tileMapB;
	public short[][] spriteSheets;
	public short[][] animationFrames;

	public Image[] imageCache;

	public byte mode;
	public byte mode2;

	public int[] defaultTable;
	public int[] defaultMap;

	public int phase=0;

	// Loading progress flags, one bit per part; equals GAME once all parts are loaded
	public int screen=0;
	public int animTick=0;
	
	//Cursor navigation
	public int choice=1;
	public int cursorIndex=-1;
	public int lastCursorIndex=-1;

	public byte[] argsData;
	public byte[] conditions;
	public short[] dataBlocks;


	public int lineHeight=26;			
	public int lastRow=0;
	public int activeRowLimit=26;

	public byte clipMode=0;	
	public char[] charBuffer; 
	// Game state
	public byte cursor3;
	public int[] filterCoeffs;
	public int cursor4;
	public int stageNumber=1;
    public int aimAngle;
	public int autoFireTimer,
                needsRedraw;			
	
	public int[] activeMap;







	public RandomSource effectRandom;


	public int eventCounter=0;




	public    void loadResources(){
		
		currentTrack=-1;
		try{
		// Stream layout: mode2 byte, short length and that many bytes, mode conditions, twice as
		// many shorts, a label count, then zero-terminated labels.
		InputStream is=this.getClass().getResourceAsStream("SB");
        
        mode2=(byte)is.read();
        
        int t;
        
        t=readShort(is);
        argsData=new byte[t];
        readBytes(is,argsData,0,t);
        
        mode=(byte)is.read();
        
        conditions=new byte[mode];
        readBytes(is,conditions,0,mode);
        
        dataBlocks=new short[mode<<1]; 
        readShorts(is,dataBlocks,0,mode<<1);
        
		t=is.read(); 
        labels=new StringBuffer[t];
    for(int i=0;i<t;i++){labels[i]=new StringBuffer();
    for(int c=is.read();c!=0;c=is.read()){labels[i].append((char)c);}
    }
         is.close();
		} catch (Exception e){ 
		} 
		
		initPlayers(2,(int)mode);
		
		keyBuffer=new int[16];
		pendingRelease=new int[16];
		resetKeyState();

		setViewport(0,0,screenWidth,screenHeight);

		loadedFlags=new byte[32];
		levelMaps=new short[32][];
		tileMapB=new short[32][];
		spriteSheets=new short[32][];
		animationFrames=new short[32][];
		collisionMaps=new short[32][];
		backgroundMaps=new short[32][];
		imageCache=new Image[32];
		for(int i=0;i<32;i++){
		// -1 marks an empty slot.
		loadedFlags[i]=-1;
		}
		layerFlags=new byte[6];
		loadedCount=0;
		for(int i=0;i<6;i++){
		layerFlags[i]=-1;
		}
		labels2=new StringBuffer[20];
		initialize(this);
		lastRow=lineHeight-1;
		
		leftLayer=new RandomSource();
		effectRandom=new RandomSource();
		
		defaultTable=new int[35];
		defaultMap=new int[35];
		InputStream is=openResource("D28");
		// The two 35-int tables start 1144 bytes into D28.
		skipBytes(is,1144);
		readInts(is,defaultTable,0,35);
		readInts(is,defaultMap,0,35);
		closeStream(is);
		activeMap=defaultTable;
	}


	public void updateState(){
	if(screen==GAME){
	int t=eventCounter;
	energy=getPlayerState(0);
	
	if(forceRedraw){
	angularSpeed=1;
	aimAngle=1;
	}else{
	if(currentKeys!=0){
	angularSpeed=0;
	}
	if(needsRedraw==0){
	if(aimAngle==1){
	aimAngle=0;
	stageNumber=1;
	if(lineHeight==0){
	activeMap=defaultTable;
	lineHeight=18;

	activeRowLimit=18;
	}
	}
	if(autoFireTimer==1){
	stageNumber=autoFireTimer;
	autoFireTimer=0;
	}
	}
	needsRedraw=0;
	
	}
	// forceRedraw is cleared only if eventCounter did not change during this update.
	if(t==eventCounter){forceRedraw=false;}
	
	}else{
	delay=0;
	int t=getLevelPartSize()+getFinalPartSize()+getTrackSize();
	
	// Loading runs one step per call: the level bit is only tried once the track bit is set, and
	// the final bit once both are.
	if((screen&1)==0){
	
	if(loadNextPart()){
    // Progress after the track part is its size minus one, e.g. 9 for a track of 10.
    animTick=getTrackSize()-1;
	screen|=1;
	}
	
	}else{if((screen&2)==0){
    if(animTick<getTrackSize()){animTick=getTrackSize();}
	if(loadLevelPart()){
	animTick=getLevelPartSize()-1;
	animTick+=getTrackSize();
	screen|=2;
	}
	}else{if((screen&4)==0){
    // Keeps progress from dropping below the end of the level part while the final part loads.
    if(animTick<(getTrackSize()+getLevelPartSize())){animTick=getTrackSize()+getLevelPartSize();}	
	if(loadFinalPart()){
	screen|=4;
	}
	}
	}
	}
	// All three bits set makes screen equal GAME (0x7). Example: track 10, level 20, final 5
	// leaves animTick at 34.
	if(screen==GAME){
	animTick=t-1;
phase=0;
	}
	}
	}
	
}
