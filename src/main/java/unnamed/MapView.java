/*
 * Loads a tile map, its sprites, triggers and random-encounter table from a data stream, then
 * scrolls, animates and paints it into a 240x320 view. loadMap fills the tile grids through
 * readTiles, builds one Sprite per record plus the player, and caches the needed picture grids in
 * ResourceCache. Each onUpdate advances animated tiles, moves the camera (a scripted scroll or
 * following focusSprite through setOffset) and updates every sprite. paintContent alternates two
 * off-screen buffers, reusing the previous frame shifted by the camera delta and repainting only
 * the newly exposed tile strips unless a full redraw is needed. After the buffer it draws animated
 * tiles, depth-sorted sprites, the top layer, icons, letterbox bars and a tint straight to the
 * screen.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView extends UiComponent
{

	/////// VARS ///////
	public int mapId;

	//loading
	public String mapPicName = null;
	/**
	 * When true, paintContent covers the top and bottom of the view with black bars.
	 */
	public boolean letterbox = false;
    
	/**
	 * When true, paintContent blends BattleConfig.tintColor over the whole view at
	 * BattleConfig.tintLevel.
	 */
	public boolean tinted = false;
    
	/**
	 * Map size in tiles; every grid is row-major, so cell (x, y) sits at index y * mapWidth + x.
	 */
	public int mapWidth;
	public int mapHeight;
	/**
	 * readTiles reads a top layer only when this exceeds 2.
	 */
	public int layerCount;
	/**
	 * Ground layer: positive values are tilesheet frames, negative values -k show animTiles[k],
	 * and zero is left unpainted.
	 */
	public byte[] tiles;
	public byte[] topTiles;
	/**
	 * Shared with every sprite through bindMap; setTile writes here for any layer other than 0 or
	 * 1.
	 */
	public byte[] eventTiles;
	/**
	 * One byte[] per animation: element 0 is the number of update ticks per frame, the rest are
	 * the frame indices cycled through.
	 */
	private Vector animFrames = new Vector();
	/**
	 * Slot k holds the current frame of animation k-1, so a tile value of -k reads slot k; slot 0
	 * is never written.
	 */
	public byte[] animTiles;
	/**
	 * One LookupTable per trigger row, searched in order by getTriggerActions.
	 */
	private Object[] triggers;
	/**
	 * Read as [value passed to the fight command, id0, chance0, id1, chance1, ...]; loadMap and
	 * tryRandomEncounter index it with that layout.
	 */
	public short[] encounterTable;
	/**
	 * Running totals of the chances in encounterTable, one per enemy entry, compared against a
	 * random roll.
	 */
	private byte[] encounterChances;
	/**
	 * Steps left before tryRandomEncounter can start a battle.
	 */
	public int encounterCountdown;
	public boolean hasSpecialTiles;
	/**
	 * Holds the x,y pair of each sprite record in load order, two shorts per sprite.
	 */
	public short[] exitPoints;
	public Object[] tileNames;
    
	//object-pool of picture asset names within this map
	public Vector loadedPics = new Vector();

	//sprites
	public Vector sprites = new Vector();
	/**
	 * Screen position in pixels of the map's top-left corner; negative once a map larger than the
	 * view has scrolled.
	 */
	public int mapOffsetX;
	public int mapOffsetY;
	/**
	 * Sprite the camera follows each update while no scroll runs; startScroll sets it to null.
	 */
	public Sprite focusSprite;

	//scrolling
	private boolean scrolling;
	/**
	 * Pixels per update along the longer axis of a scroll; zero or less jumps to the target in one
	 * update.
	 */
	private int scrollSpeed;
    
	/**
	 * Two full-screen images used in turn: one is painted this frame while the other keeps the
	 * previous frame for reuse.
	 */
	public Image[] buffers = null;
	public Graphics[] bufferGraphics = null;
    
	/**
	 * Forces paintContent to repaint every visible ground tile instead of shifting the old frame.
	 */
	public boolean needsRedraw = true;
	private int currentBuffer = 0;
	/**
	 * Offset of the last paint or the last setOffset call, whichever came later; the difference to
	 * mapOffsetX gives the shift to apply to the old frame.
	 */
	private int prevOffsetX;
	private int prevOffsetY;

	/**
	 * Rebuilt on each paint with on-screen sprites sorted by offsetY.
	 */
	private Vector visibleSprites = new Vector();
	/**
	 * Update tick counter driving animTiles.
	 */
	private int animFrame;
	/**
	 * Map pixel point that a scroll brings to the view centre (120, 160).
	 */
	private int targetX;
	private int targetY;
	/**
	 * Distance to the target seen by the previous scroll step; an unchanged distance ends the
	 * scroll.
	 */
	private int lastDx;
	private int lastDy;
	/**
	 * Visible tile range set by paintContent; the end values are exclusive.
	 */
	private int firstCol, endCol;
	private int firstRow, endRow;
	
	/////// LOAD/UNLOAD ///////
	public final void onLoad()
	{
		// Both buffers are created only on the first load; later loads only restore what onUnload
		// freed.
		if (buffers == null)
		{
			buffers = new Image[2];
			buffers[0] = Image.createImage(240, 320);
			buffers[1] = Image.createImage(240, 320);
			bufferGraphics = new Graphics[2];
			bufferGraphics[0] = buffers[0].getGraphics();
			bufferGraphics[1] = buffers[1].getGraphics();
		}
		//re-cache tilesheet gfx
		if (mapPicName != null)
		{
			// The tilesheet may have been freed by onUnload, so it is split again into square
			// frames of tileSize.
			ResourceCache.loadGrid(mapPicName, BattleConfig.tileSize, BattleConfig.tileSize);
		}
		//also init double-buffer
		if (buffers[1] == null) buffers[1] = Image.createImage(240, 320);
		// A recreated second buffer has no content, so a full redraw is requested.
		if (bufferGraphics[1] == null)
		{
			bufferGraphics[1] = buffers[1].getGraphics();
			bufferGraphics[1].setClip(0, 0, 240, 320);
			needsRedraw = true;
		}
	}
    
	/**
	 * Outside states 2 and 3 the tilesheet and the second buffer are released; onLoad rebuilds
	 * both, while buffer 0 is kept.
	 */
	public final void onUnload()
	{
		//unless the current memory mode keeps the map in memory
		if (super.owner.mainScreen.currentState != 3 && super.owner.mainScreen.currentState != 2)
		{
			//free tilesheet gfx to conserve some mem
			ResourceCache.unload(mapPicName);
			//and the double-buffer
			buffers[1] = null;
			bufferGraphics[1] = null;
		}
	}
	
	/////// SPRITES ///////
	public final void setSpriteVisible(int spriteId, boolean visible)
	{
		// An unknown id makes findSprite return null, so this throws NullPointerException.
		findSprite(spriteId).visible = visible;
	}
	
	/////// LOADING ///////
	public final void loadMap(DataInputStream srd, int id, int startX, int startY, int startDir)
	{
		try
		{
			// The owner stays frozen until setFrozen(false) at the end of the try block.
			super.owner.setFrozen(true);
			//drop previous map
			if (sprites != null) sprites.removeAllElements();
			if (animFrames != null) animFrames.removeAllElements();
			if (triggers != null)
			{
				tileNames = null;
				triggers = null;
			}
			eventTiles = null;
			topTiles = null;
			tiles = null;
			// Collected before new grids are allocated so the old map's arrays can be reclaimed
			// first.
			System.gc();
			this.mapId = id;
			//picture names needed by this map
			Vector needed = new Vector();
			// Stream order: picture id, mapdata entry index, encounter shorts, special-tile flag,
			// trigger string, tile names, sprite count, then each sprite record.
			int picId = srd.readUnsignedShort();
			mapPicName = "mappic_" + picId;
			needed.addElement(mapPicName);
			// The indexed entry is read by readTiles from BattleConfig.resourceStream, which
			// readTiles closes; the reference is then cleared.
			BattleConfig.loadIndexedResource("/mapdata", srd.readUnsignedShort());
			readTiles(BattleConfig.resourceStream);
			BattleConfig.resourceStream = null;
			encounterTable = BattleConfig.readShorts(srd);
			if (encounterTable != null)
			{
				//accumulate chances
				encounterChances = new byte[encounterTable.length / 2];
				byte sum = 0;
				for (int i = 0; i < encounterTable.length / 2; i++)
				{
					// Example: encounterTable [g, 10, 30, 11, 50] has length 5, so two entries;
					// chances become 30, then 30 + 50 = 80.
					encounterChances[i] = (byte)(sum + encounterTable[i * 2 + 2]);
					sum = encounterChances[i];
				}
			}
			hasSpecialTiles = srd.readBoolean();
			triggers = readTriggers(srd);
			tileNames = BattleConfig.readObjectArray(srd);
			int count = srd.readInt();
			exitPoints = new short[count * 2];
			for (int i = 0; i < count; i++)
			{
				byte spriteId = srd.readByte();
				String name = BattleConfig.readString(srd);
				short x = srd.readShort();
				exitPoints[i * 2] = x;
				short y = srd.readShort();
				exitPoints[i * 2 + 1] = y;
				byte direction = srd.readByte();
				byte frame = srd.readByte();
				byte mode = srd.readByte();
				byte speed = srd.readByte();
				SpriteAnimTable anim = ResourceCache.getAnimTable(BattleConfig.readString(srd));
				String picName = "sprite_" + BattleConfig.readString(srd);
				needed.addElement(picName);
				Animation movement = ResourceCache.getController(BattleConfig.readString(srd));
				Behavior script = BattleConfig.readSpriteScript(srd);
				byte kind = srd.readByte();
				Object[] extras = BattleConfig.readObjectArray(srd);
				byte height = (byte)srd.readUnsignedByte();
				Sprite sprite = new Sprite(spriteId, name, x, y, direction, frame, mode, speed, anim, picName, movement,
						script, kind, extras, height);
				// Must follow readTiles so each sprite gets the new map's size and event grid.
				sprite.bindMap(mapWidth, mapHeight, eventTiles);
				sprites.addElement(sprite);
			}
			//add the player sprite
			needed.addElement(super.owner.mainScreen.playerPic);
			// The player always gets id 0, the "manual" controller and no script; its name comes
			// from the first actor.
			Sprite player = new Sprite(0, ((ActionItem)super.owner.mainScreen.actors.elementAt(0)).displayName, startX, startY,
					(byte)startDir, (byte)0, super.owner.mainScreen.playerAnimSpeed, (byte)2,
					ResourceCache.getAnimTable(BattleConfig.playerAnim), super.owner.mainScreen.playerPic,
					ResourceCache.getController("manual"), null, (byte)0, null, BattleConfig.playerHeight);
			player.bindMap(mapWidth, mapHeight, eventTiles);
			sprites.addElement(player);
			focusSprite = player;
			// Requires focusSprite to be set just above.
			centerOnFocus();
			srd.close();
			//free pictures no longer needed
			for (int i = 0; i < this.loadedPics.size(); i++)
			{
				if (needed.indexOf(this.loadedPics.elementAt(i)) == -1)
				{
					ResourceCache.unload((String)this.loadedPics.elementAt(i));
					// Removing shifts later elements down, so i is stepped back to avoid skipping
					// one.
					this.loadedPics.removeElementAt(i--);
				}
			}
			System.gc();
			//cache new pictures
			for (int i = 0; i < needed.size(); i++)
			{
				String name = (String)needed.elementAt(i);
				if (name.indexOf("mappic") > -1)
				{
					// Only the map tilesheet is split into tileSize squares here; sprite sheets
					// are split below.
					ResourceCache.loadGrid(name, BattleConfig.tileSize, BattleConfig.tileSize);
				}
				if (this.loadedPics.indexOf(name) == -1) this.loadedPics.addElement(name);
			}
			for (int i = 0; i < sprites.size(); i++)
			{
				Sprite sprite = (Sprite)sprites.elementAt(i);
				// Sprite sheets are cut into frames tileSizeBase wide and as tall as each sprite.
				ResourceCache.loadGrid(sprite.picName, BattleConfig.tileSizeBase, sprite.height);
			}
			needed.removeAllElements();
			resetEncounterCountdown();
			needsRedraw = true;
			// Drawing restarts in buffer 0, cleared to black so nothing of the previous map shows
			// through.
			currentBuffer = 0;
			if (bufferGraphics != null)
			{
				bufferGraphics[currentBuffer].setColor(0);
				bufferGraphics[currentBuffer].setClip(0, 0, 240, 320);
				bufferGraphics[currentBuffer].fillRect(0, 0, 240, 320);
			}
			super.owner.setFrozen(false);
		}
		catch (Exception e) {}
	}
	
	/**
	 * Layout: int width, int height, byte layer count, width*height ground bytes, optional top
	 * bytes, event bytes, byte animation count, then each animation.
	 */
	private void readTiles(DataInputStream srd)
	{
		try
		{
			this.mapWidth = srd.readInt();
			this.mapHeight = srd.readInt();
			this.layerCount = srd.readByte();
			//tiles
			this.tiles = new byte[this.mapWidth * this.mapHeight];
			srd.readFully(this.tiles, 0, this.mapWidth * this.mapHeight);
			//top tiles
			if (this.layerCount > 2)
			{
				this.topTiles = new byte[this.mapWidth * this.mapHeight];
				srd.readFully(this.topTiles, 0, this.mapWidth * this.mapHeight);
			}
			//event tiles
			this.eventTiles = new byte[this.mapWidth * this.mapHeight];
			srd.readFully(this.eventTiles, 0, this.mapWidth * this.mapHeight);
			//animated tiles
			byte animCount;
			if ((animCount = srd.readByte()) > 0)
			{
				this.animFrames.removeAllElements();
				// One extra slot because tile values -1..-animCount address slots 1..animCount.
				this.animTiles = new byte[animCount + 1];
				for (int i = 0; i < animCount; i++)
				{
					// A count byte c is followed by c + 1 bytes; example: c = 3 with bytes 4, 10,
					// 11, 12 cycles frames 10, 11, 12 every 4 ticks.
					byte[] frame = new byte[srd.readByte() + 1];
					for (int ii = 0; ii < frame.length; ii++) frame[ii] = srd.readByte();
					this.animFrames.addElement(frame);
				}
			}
			srd.close();
			System.gc();
		}
		catch (Exception _ex) {}
	}
    
	/**
	 * Returns null for a null or empty string; otherwise each row split on '$' and '#' gives an
	 * area list (split on '/' and ',') and an action list (split on ';' and ' '), and each area's
	 * first two numbers become a short[2].
	 */
	private static final Object[] readTriggers(DataInputStream srd)
	{
		String strTriggers;
		if ((strTriggers = BattleConfig.readString(srd)) != null && strTriggers.length() > 0)
		{
			Object[] strRefs = BattleConfig.parseNestedRows(strTriggers, '$', '#');
			Object[] buckets = new Object[strRefs.length];
			for (int i = 0; i < buckets.length; i++)
			{
				Object[] areas = BattleConfig.parseNestedRows(((String[])strRefs[i])[0], '/', ',');
				Object[] rangesArray = new Object[areas.length];
				for (int ii = 0; ii < areas.length; ii++)
				{
					String[] strArea = (String[])areas[ii];
					short[] range = new short[2];
					range[0] = (short)Integer.parseInt(strArea[0]);
					range[1] = (short)Integer.parseInt(strArea[1]);
					rangesArray[ii] = range;
				}
				Object[] actions = BattleConfig.parseNestedRows(((String[])strRefs[i])[1], ';', ' ');
				buckets[i] = new LookupTable(rangesArray, actions);
			}
			return buckets;
		}
		else return null;
	}
	
	/**
	 * Returns the actions of the first trigger whose lookup matches (x, y), or null when there are
	 * no triggers or none match.
	 */
	public final Object[] getTriggerActions(int x, int y)
	{
		if (triggers != null)
		{
			for (int i = 0; i < triggers.length; i++)
			{
				Object[] points;
				if ((points = ((LookupTable)triggers[i]).lookup(x, y)) != null) return points;
			}
		}
		return null;
	}
	
	/**
	 * Only the player sprite (id 0) is changed; nothing happens if it is absent.
	 */
	public final void setSpritePic(String name)
	{
		Sprite sprite;
		if ((sprite = findSprite(0)) != null)
		{
			sprite.picName = name;
			//cache gfx in case new pic
			if (this.loadedPics.indexOf(name) == -1)
			{
				ResourceCache.loadGrid(name, BattleConfig.tileSizeBase, sprite.height);
				this.loadedPics.addElement(name);
			}
		}
	}
	
	public final void resetEncounterCountdown()
	{
		// Countdown is randomBelow(encounterRange) plus encounterMin.
		this.encounterCountdown = BattleConfig.randomBelow(BattleConfig.encounterRange) + BattleConfig.encounterMin;
	}
    
	/////// SCROLLING ///////
	public final void startScroll(int x, int y, int speed)
	{
		// A call made while a scroll runs is ignored.
		if (!scrolling)
		{
			this.targetX = x;
			this.targetY = y;
			this.scrollSpeed = speed;
			// Without a focus sprite the camera stays where the scroll ends until focusSprite is
			// assigned again.
			focusSprite = null;
			this.scrolling = true;
			// onUpdate decrements this once scrollTowardTarget reports the scroll finished.
			super.owner.mainScreen.pendingSignal++; //block until scrolling finished
		}
	}
    
	/////// SPRITES ///////
	public final void addSprite(Sprite sprite)
	{
		// Null and already present sprites are ignored.
		if (sprite == null) return;
		//add sprite
		if (sprites.indexOf(sprite) < 0) sprites.addElement(sprite);
	}
    
	/**
	 * Does nothing for an unknown id; the sprite is disposed before it leaves the list.
	 */
	public final void removeSprite(int id)
	{
		Sprite sprite;
		if ((sprite = findSprite(id)) != null)
		{
			sprite.dispose();
			this.sprites.removeElementAt(this.sprites.indexOf(sprite));
		}
	}
    
	/**
	 * Linear search returning the first sprite with a matching id, or null.
	 */
	public final Sprite findSprite(int id)
	{
		if (sprites == null) return null;
		Sprite sprite;
		for (int i = 0; i < this.sprites.size(); i++)
		{
			if ((sprite = ((Sprite)this.sprites.elementAt(i))).id == id) return sprite;
		}
		return null;
	}
    
	public final void setSpritesActive(boolean active)
	{
		for (int i = 0; i < sprites.size(); i++)
		{
			((Sprite)sprites.elementAt(i)).active = active;
		}
	}
	
	// random encounters
	public final void tryRandomEncounter()
	{
		if (this.encounterTable != null) //encounters defined?
		{
            // While safeSteps is positive, each step uses up one point and skips the countdown
            // entirely.
            if (BattleConfig.safeSteps > 0) { BattleConfig.safeSteps--; return; } //by-pass steps?
			// Post-decrement tests the old value, so a countdown of 2 fires on the fourth step (2,
			// 1, 0, then -1).
			if (this.encounterCountdown-- < 0) //user stepped enough in danger zone?
			{
				resetEncounterCountdown(); //reset
				// Between one and three enemies per battle.
				int numEnemies = BattleConfig.randomBelow(3) + 1;
				//candidate encounters
				int[] range = new int[this.encounterChances.length + 1];
				//script+pre+post cmds
				String[] scripts = new String[numEnemies + 5];
				scripts[0] = "fight";
				scripts[1] = "1";
				scripts[2] = "1";
				scripts[3] = String.valueOf(this.encounterTable[0]);
				scripts[4] = String.valueOf(numEnemies);
				for (int i = 0; i < numEnemies; i++)
				{
					//slightly favor less encounters per battle
					int random = BattleConfig.randomBelow(120 - (numEnemies * 20));
					int ii = 0;
					for (int chance = 0; chance < this.encounterChances.length; chance++)
					{
						//collect encounters whose chance exceeds the roll
						if (random < this.encounterChances[chance]) range[ii++] = chance;
					}
					// With no qualifying entry ii is 0 and range[0] is reused as left by earlier
					// rolls, starting at entry 0.
					random = ii > 1 ? BattleConfig.randomBelow(ii) : 0;
					scripts[i + 5] = String.valueOf(this.encounterTable[range[random] * 2 + 1]);
				}
				//setup battle
				BattleManager.consume();
                super.owner.mainScreen.runCommands(scripts, false);
			}
		}
	}
    
	/////// MAIN ///////
	private void setOffset(int x, int y)
	{
		//sync offsets
		int tileSize = BattleConfig.tileSize;
		// Recorded before the change so paintContent can shift the previous frame by the
		// difference.
		this.prevOffsetX = this.mapOffsetX;
		this.prevOffsetY = this.mapOffsetY;
		//fix offset @ top-left corner
		int mapWidth = this.mapWidth * tileSize;
		//x axis
		if (mapWidth <= 240) //small map
		{
			//center map
			this.mapOffsetX = (240 - (this.mapWidth * tileSize)) / 2;
		}     
		else //big map
		{  
			//scroller offset
			this.mapOffsetX += x;  
			//fix at left of map
			if (this.mapOffsetX > 0) this.mapOffsetX = 0;
			//fix at right of map
			if (this.mapOffsetX + mapWidth < 240) this.mapOffsetX = 240 - mapWidth;       
		}//y axis
		// Example: 25 rows of 16 px make 400 px, so the offset is clamped to between -80 and 0; at
		// 320 px or less the map is centred instead.
		int mapHeight = this.mapHeight * tileSize;
		if (mapHeight <= 320) //small map
		{
			//center map
			this.mapOffsetY = ((320 - (this.mapHeight * tileSize)) / 2);
		}
		else //big map
		{      
			//scroller offset
			this.mapOffsetY += y;  
			//fix at top of map
			if (this.mapOffsetY > 0) this.mapOffsetY = 0;
			//fix at bottom of map
			if (this.mapOffsetY + mapHeight < 320) this.mapOffsetY = 320 - mapHeight;       
		}
	}
    
	/**
	 * Passes the shift that puts the focus sprite's centre at (120, 160); offset -100, sprite
	 * offsetX 300, tileSizeBase 16 gives -88, making the offset -188 before clamping.
	 */
	private void centerOnFocus()
	{
		setOffset(120 - this.mapOffsetX - this.focusSprite.offsetX - (BattleConfig.tileSizeBase / 2), 
				160 - this.mapOffsetY - this.focusSprite.offsetY - (BattleConfig.playerHeight / 2));
	}
    
	/////// REALTIME MESSAGES ///////
	private boolean scrollTowardTarget()
	{
		// Distance the map must move so the target reaches the view centre.
		int xOff = 120 - this.mapOffsetX - this.targetX;
		int yOff = 160 - this.mapOffsetY - this.targetY;
		if (this.scrollSpeed > 0)
		{
			//slowfade
			if ((this.lastDx == xOff && this.lastDy == yOff) || (xOff == 0 && yOff == 0)) return true;
			int xStep, yStep;
			// The longer axis moves at most scrollSpeed and the other axis in proportion; xOff
			// 100, yOff 30, speed 8 gives steps 8 and 30 * 8 / 100 = 2.
			if (Math.abs(xOff) >= Math.abs(yOff)) {
				//move along x-axis
				xStep = Math.abs(xOff) > this.scrollSpeed ? BattleConfig.sign(xOff) * this.scrollSpeed : xOff;
                yStep = (yOff * xStep) / xOff; //lazy y%
			} else {
				//move along y-axis
				yStep = Math.abs(yOff) > this.scrollSpeed ? BattleConfig.sign(yOff) * this.scrollSpeed : yOff;
                xStep = (xOff * yStep) / yOff;  //lazy x%
			}
			setOffset(xStep, yStep);
			this.lastDx = xOff;
			this.lastDy = yOff;
			return false;
		}
		else
		{
			//fast center
			setOffset(xOff, yOff);
			// True tells onUpdate the scroll is finished.
			return true;
		}
	}
    
	/**
	 * Layer 0 writes the ground grid and pastes a positive tile into the current buffer at once,
	 * layer 1 writes the top grid and any other layer the event grid; layer 1 throws
	 * NullPointerException when the map has no top layer.
	 */
	public final void setTile(int layer, int x, int y, int index)
	{
		byte[] grid;
		switch (layer)
		{
		case 0://ground
			grid = this.tiles;
			//update visually
			if (index > 0)
			{
				//paste tile in offscreen buffer
				int baseX  = this.mapOffsetX + ((x * BattleConfig.tileSize));
				int baseY  = this.mapOffsetY + ((y * BattleConfig.tileSize));
				ResourceCache.get(this.mapPicName).drawFrame(bufferGraphics[currentBuffer], index, baseX, baseY);
			}
			break;
		case 1://over
			grid = this.topTiles;
			break;
		default://event
			grid = this.eventTiles;
			break;
		}
		// The byte cast keeps only the low eight bits of index.
		grid[(y * this.mapWidth) + x] = (byte)index;
		needsRedraw = true;
	}
    
	/**
	 * With y true draws row index across columns start to end-1, otherwise column index down rows
	 * start to end-1; only positive ground tiles are drawn.
	 */
	private void drawEdgeLine(Graphics g, SpriteSheet gfx, boolean y, int start, int end, int index)
	{
		int spos = index * BattleConfig.tileSize;
		for (int i = start; i < end; i++)
		{
			int sprite;
			if (y)
			{
				//horiz
				if ((sprite = tiles[(index * this.mapWidth) + i]) > 0)
					gfx.drawFrame(g, sprite, this.mapOffsetX + (i * BattleConfig.tileSize), this.mapOffsetY + spos);
			}
			else
			{
				//vert
				if ((sprite = tiles[(i * this.mapWidth) + (index)]) > 0)
					gfx.drawFrame(g, sprite, this.mapOffsetX + spos, this.mapOffsetY + (i * BattleConfig.tileSize));
			}
		}
	}
    
	/**
	 * Draws only the negative, animated cells of the visible range, straight onto g, so they show
	 * the current animTiles frame each paint.
	 */
	private void drawLayer(Graphics g, SpriteSheet gfx, byte[] layer)
	{
		int sprite,
        baseX = this.mapOffsetX,
        startY = (this.mapOffsetY + (this.firstRow * BattleConfig.tileSize));
		for (int y=this.firstRow; y < this.endRow; y++)
		{
			int offX = (baseX + (this.firstCol * BattleConfig.tileSize));
			int addrY = (y * this.mapWidth); //y=row*width              
			for (int x=this.firstCol; x < this.endCol; x++)
			{
				//only animated tiles
				if ((sprite = layer[addrY + (x)]) < 0 && this.animTiles != null)
				{
					//draw from gfx
					gfx.drawFrame(g, this.animTiles[-sprite], offX, startY);
				}
				//next tile
				offX += BattleConfig.tileSize;
			}
			//next row
			startY += BattleConfig.tileSize;
		}
	}
    
	/**
	 * Draws positive tiles and animated cells of the visible range; mode 0 is used for the ground
	 * into the buffer and mode 1 for the top layer onto the screen.
	 */
	private void drawOverlayLayer(Graphics g, SpriteSheet gfx, byte[] layer, int mode)
	{
		int sprite,
		//compensate tile offset
        baseX = this.mapOffsetX + (this.firstCol * BattleConfig.tileSize),
		baseY = this.mapOffsetY + (this.firstRow * BattleConfig.tileSize);
		for (int y=this.firstRow; y < this.endRow; y++)
		{
			int offX = baseX,
			addrY = (y * this.mapWidth); //= y*width    
			for (int x=this.firstCol; x < this.endCol; x++)
			{
				//draw solid tiles
				if ((sprite = layer[addrY + (x)]) > 0) gfx.drawFrame(g, sprite, offX, baseY);
				//add animated tiles over-/underlay
				if (mode == 0 && sprite > 0)
				{
					//draw from gfx
					gfx.drawFrame(g, sprite, offX, baseY);
				}
				else if (sprite < 0 && this.animTiles != null)
				{
					//draw from gfx
					gfx.drawFrame(g, this.animTiles[-sprite], offX, baseY);
				}
				offX += BattleConfig.tileSize;
			}
			baseY += BattleConfig.tileSize;
		}
	}
    
	/////// MISC ///////
	public final void onUpdate()
	{
		try
		{
			//advance animation
			if (this.animTiles != null)
			{
				for (int i = 0; i < this.animFrames.size();i++)
				{
					byte[] frames = (byte[])this.animFrames.elementAt(i);
					//write next frame to tile cache
					this.animTiles[i + 1] = frames[1 + ((this.animFrame / frames[0]) % (frames.length - 1))];
				}
				this.animFrame++;
			}
			//dynamic map offset update
			if (scrolling)
			{
				if (scrollTowardTarget()) //scrolling finished?
				{
					this.scrolling = false;
					// Releases the count taken by startScroll.
					super.owner.mainScreen.pendingSignal--;
				}
			}
			else if (this.focusSprite != null) centerOnFocus();
			//update all map sprites
			Sprite sprite;
			if (this.sprites != null)
			{
				for (int i = 0; i < this.sprites.size(); i++)
				{
					(sprite = (Sprite)sprites.elementAt(i)).update();
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("err:" + e);
			e.printStackTrace();
		}
	}
	
	//paint this component
	public final void paintContent(Graphics g)
	{
		try
		{
			// The other buffer, which still holds the previous frame.
			int prevBuffer = (this.currentBuffer + 1) % this.bufferGraphics.length;
			//hide previous map graphics
			Graphics g2 = bufferGraphics[this.currentBuffer];
			g2.setClip(0, 0, 240, 320);
			g2.setColor(0);
			g2.fillRect(0, 0, 240, 320);
			//range of current visible tiles to redraw
			SpriteSheet tileset; 
			if ((tileset = ResourceCache.get(this.mapPicName)) != null)
			{
				//skip left-side tiles of map that're off-screen
				this.firstCol = (0 - this.mapOffsetX) / BattleConfig.tileSize;
				if (this.firstCol < 0) this.firstCol = 0;
				//skip right-side tiles of map that're off-screen
				this.endCol = this.mapWidth - ((((this.mapWidth - this.firstCol) * BattleConfig.tileSize) - 240) / BattleConfig.tileSize)+1;
				if (this.endCol > this.mapWidth) this.endCol = this.mapWidth;
				//skip top-side tiles of map that're off-screen
				this.firstRow = (0 - this.mapOffsetY) / BattleConfig.tileSize;
				if (this.firstRow < 0) this.firstRow = 0;
				//skip bottom-side tiles of map that're off-screen
				this.endRow = this.mapHeight - ((((this.mapHeight - this.firstRow) * BattleConfig.tileSize) - 320) / BattleConfig.tileSize)+1;
				if (this.endRow > this.mapHeight) this.endRow = this.mapHeight;
				//see if camera could've jumped
				if ((Math.abs(prevOffsetX - this.mapOffsetX) > BattleConfig.tileSize || Math.abs(prevOffsetY - this.mapOffsetY) > BattleConfig.tileSize)) needsRedraw = true;
				//paint map tiles; optimized
				if (this.needsRedraw)
				{
					//paint entire visible screen
					drawOverlayLayer(g2, tileset, this.tiles, 0);
					//don't redraw till change
					this.needsRedraw = false;
				}
				else
				{
					// The old frame is copied shifted by the camera delta, then the two strips on
					// the edge that came into view are repainted.
					int dx = this.mapOffsetX - prevOffsetX;
					int dy = this.mapOffsetY - prevOffsetY;
					//paint previous remaining graphics
					g2.drawImage(buffers[prevBuffer], dx, dy, Graphics.LEFT | Graphics.TOP);
					//if moved left
					if (dx < 0)
					{
						//paint vertical tile strips
						drawEdgeLine(g2, tileset, false, this.firstRow, this.endRow, this.endCol-1);
						drawEdgeLine(g2, tileset, false, this.firstRow, this.endRow, this.endCol-2);
					}
					//if moved right
					if (dx > 0)
					{
						//paint vertical tile strips
						drawEdgeLine(g2, tileset, false, this.firstRow, this.endRow, this.firstCol);
						drawEdgeLine(g2, tileset, false, this.firstRow, this.endRow, this.firstCol+1);
					}
					//if moved up
					if (dy < 0)
					{
						//paint horizontal tile strips
						drawEdgeLine(g2, tileset, true, this.firstCol, this.endCol, this.endRow-1);
						drawEdgeLine(g2, tileset, true, this.firstCol, this.endCol, this.endRow-2);
					}
					//if moved down
					if (dy > 0)
					{
						//paint horizontal tile strips
						drawEdgeLine(g2, tileset, true, this.firstCol, this.endCol, this.firstRow);
						drawEdgeLine(g2, tileset, true, this.firstCol, this.endCol, this.firstRow+1);
					}
				}
				this.prevOffsetX = this.mapOffsetX;
				this.prevOffsetY = this.mapOffsetY;
			}
			synchronized (buffers)
			{
				//paint constructed scene
				g.drawImage(buffers[this.currentBuffer], 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			//animated ground tiles
			if (tileset != null)
			{
				// Drawn over the buffer each paint because a copied buffer can hold an older
				// animation frame.
				drawLayer(g, tileset, this.tiles);
			}
			//paint sprites on current scene, back-to-front
			Sprite sprite;
			int maxHeight = BattleConfig.tileSizeBase;
			byte spriteHeight;
			int offX, offY;
			//make sure it's empty
			visibleSprites.removeAllElements();
			//get sprites who're actually going to be drawn
			for (int i = 0; i < sprites.size(); i++)
			{
				sprite = (Sprite)sprites.elementAt(i);
				spriteHeight = sprite.height;
				// A sprite counts as visible while its box partly overlaps the view, using
				// tileSizeBase as horizontal margin and its own height as vertical margin.
				if ((offX = (this.mapOffsetX + sprite.offsetX)) > -maxHeight && offX < 240
				&& (offY = (this.mapOffsetY + sprite.offsetY)) > -spriteHeight && offY < 320)
				{
					//sort back-to-front
					int ii = 0;
					for (ii = 0; ii < visibleSprites.size(); ii++)
					{
						// Inserted before the first sprite lower on the map, so sprites further
						// down draw later and in front; equal offsetY keeps list order.
						if (((Sprite)visibleSprites.elementAt(ii)).offsetY > sprite.offsetY) break;
					}
					//add at place
					visibleSprites.insertElementAt(sprite, ii);
				}
			}
			//draw filtered sort
			int count = visibleSprites.size();
			for (int i = 0; i < count; i++)
			{
				sprite = ((Sprite)visibleSprites.elementAt(i));
				//draw
				sprite.draw(g, this.mapOffsetX, this.mapOffsetY);
			}
			//paint top tile layer
			if (tileset != null && this.topTiles != null)
			{
				// The top layer covers the sprites.
				drawOverlayLayer(g, tileset, this.topTiles, 1);
			}
			//paint face icons on top
			int forcedY = 16;
			int forcedX = 16;
			if (BattleConfig.spriteIcons != null)
			{
				forcedY = BattleConfig.spriteIcons.getFrameHeight();
				forcedX = BattleConfig.spriteIcons.getFrameWidth();
			}
			for (int i = 0; i < count; i++)
			{
				sprite = ((Sprite)visibleSprites.elementAt(i));
				// An iconIndex of -1 means no icon.
				if (sprite.iconIndex != -1 && BattleConfig.spriteIcons != null)
				{
					//center on graphic
					BattleConfig.spriteIcons.drawFrame(g, 
                            sprite.iconIndex, this.mapOffsetX + sprite.offsetX + ((BattleConfig.tileSize - forcedX) / 2),
							this.mapOffsetY + sprite.offsetY + (BattleConfig.tileSize - sprite.height - forcedY));
				}
			}
			g.setClip(0, 0, 240, 320);
			//add letterbox to hide empty view
			if (this.letterbox)
			{
				g.setColor(0);
				// Example: 16 px tiles give 320 / 16 / 2 - 1 = 9, so each bar is 9 / 2 * 16 = 64
				// px tall.
				int letterSize = ((320 / BattleConfig.tileSize) / 2) - 1;
				if (letterSize <= 1) letterSize = 2;
				g.fillRect(0, 0, 240, (letterSize / 2) * BattleConfig.tileSize);
				g.fillRect(0, 320 - ((letterSize / 2) * BattleConfig.tileSize), 240, (letterSize / 2) * BattleConfig.tileSize);
			}
			//tint view
			if (this.tinted)
			{
				g.setColor(BattleConfig.tintColor[0], BattleConfig.tintColor[1], BattleConfig.tintColor[2]);
				BattleConfig.fillAlphaPolygon(g, 0, 0, 240, 320, BattleConfig.tintLevel);
			}
			//update offscreen index
			this.currentBuffer = prevBuffer;
		}
		catch (Exception e)
		{
			// Any exception ends the paint without swapping buffers.
			return;
		}
	}
    
	/**
	 * Returns true only when the main screen's lastState is 1 or 2.
	 */
	public final boolean paintPart(Graphics g)
	{
		if (super.owner.mainScreen.lastState == 1
		|| super.owner.mainScreen.lastState == 2)
			return true;
		return false;
	}
    
}
