/*
 * Implements a single battle unit for a tile-based tactics game: its stats and skills, its
 * per-frame state machine, its movement along tile paths, its attack resolution, its drawing on
 * the map and battle screens, and its save format. A unit's pixel position maps to a 25-pixel tile
 * grid. The shared GameScene holds the maps and timing values the unit reads and writes: unitMap
 * occupancy, moveArea, pendingTargets, targetUnit, state, extraShots and inBattle. AI turns flow
 * from think through findTargetPoint and computePath into path. update then consumes path one
 * waypoint at a time, while act, setDamaged and setDodged start timed states that update counts
 * down. save and load must write and read fields in the same order.
 */
package JalbeZo;

import com.nokia.mid.ui.DirectGraphics;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public class Unit{

	/**
	 * The states are distinct bit values, but STATE is only ever compared with ==, so a unit holds
	 * exactly one state at a time.
	 */
	static byte STATE_IDLE = 1;//待命
	static byte STATE_MOVING = 1<<1;//移动
	static byte STATE_CASTING = 1<<2;//施法
	static byte STATE_PREPARE = 1<<3;//攻击的准备
	static byte STATE_DAMAGED = 1<<4;//被攻击
	static byte STATE_DODGED = 1<<6;//被闪避
	
	public boolean alive;
	public int maxHp,mp,maxMp,strength,spareStat,endurance,bonusStat,extraStat,agility; 
	/**
	 * Pixel and tile coordinates are linked at 25 pixels per tile (see setTile and update).
	 * lastTileX/lastTileY is the cell registered in game.unitMap until moveToTile moves the entry.
	 */
	public int pixelX,pixelY,tileX,tileY,stress,lastTileX,lastTileY,eyesight,weaponSkill,range,targetX,targetY;
	public boolean shielded = false,
				   mirrored = false;
	public int hp;
	int frame;
	/**
	 * STATE starts at 0, which matches none of the state constants, until an action or the tick
	 * branch of update assigns one.
	 */
	byte STATE = 0;
	public int spriteOffsetX,spriteOffsetY;//角色图片不统一，位置也不统一，用此参数控制在tile的位移
	boolean enemy;
	byte weaponType;
	/**
	 * Each row of path is {tileX, tileY, facing}. A pathIndex of -1 means no path is being
	 * followed.
	 */
	byte[][] path = null; //寻路的路径
	int pathIndex = -1;
	int moveStep = 4; //移动速率
	public String[] skillNames,skillDescs;
	public int[] skillLevels;
	public int facing,prevFacing;//角色的面向方向
				//0=left,1=up,2=right,3=down
	int floatingDamage = -1;//为负数的时候就不显示，否则就显示数字
	public boolean pathing = false;
	boolean acted = false;
	String styleName,name;
	/**
	 * Walking-frame selector for map sprites. walk and drawEffect case 14 cycle it 3, 2, 1,
	 * 3, and paint style 0 uses it to pick the horizontal frame.
	 */
	byte spriteIndex = 3;
	public ItemInfo weapon,armor;
	GameScene game;
	
	/**
	 * Starts a normal or skill attack on game.targetUnit: it enters STATE_PREPARE for _frame
	 * update calls, rolls for a hit and applies the damage or the dodge to the target at once.
	 */
	public void act(int _frame){
		if(game.extraShots > 0){
			game.extraShots--;
		}
		STATE = STATE_PREPARE;
		this.frame = _frame;
		// Only a horizontal offset changes facing; a target straight above or below leaves the
		// current facing.
		int attackerSide = game.targetUnit.tileX-tileX;
		if(attackerSide > 0){
			facing = 2;
		}else if(attackerSide < 0){
			facing = 0;
		}
		//判断命中
		int hitChance = 100;
		int attackAccuracy = agility;
		int defenderAccuracy = game.targetUnit.agility;
		// Hit chance is computed only for plain attacks; with a skill active, hitChance stays 100 and
		// the attack always hits. Examples with defender accuracy 50: attacker 60 gives
		// 90+10*10/50 = 92, attacker 40 gives 60+15*30/25 = 78, attacker 20 gives 30+4*30/16 = 37.
		if(game.skillIndex < 0){
			if(attackAccuracy > defenderAccuracy*2){
				hitChance = 100;
			}else if(attackAccuracy > defenderAccuracy){
				hitChance = 90+((attackAccuracy-defenderAccuracy)*10/defenderAccuracy);
			}else if(attackAccuracy > defenderAccuracy/2){
				hitChance = 60+((attackAccuracy-defenderAccuracy/2)*30/(defenderAccuracy/2));
			}else{
				hitChance = 30+((attackAccuracy-defenderAccuracy/3)*30/(defenderAccuracy/3));
			}
		}
		
		// The absolute value of nextInt()%100 lies in 0..99, so the hit lands when that roll is
		// below hitChance.
		boolean hit = (Math.abs(game.random.nextInt()%100)<hitChance);
		if(hit){
			int damage = game.computeDamage();
			// A computed damage of 0 or less changes nothing on the target: no state change and no
			// floating number.
			if(damage > 0){
				game.targetUnit.setDamaged(damage, _frame);
			}
		}else{
			game.targetUnit.setDodged(_frame);
		}
	}
	
	/**
	 * Picks the tile to move to. It repeatedly takes the remaining target with the lowest hp. If
	 * that target is already adjacent, it returns this unit's own tile; otherwise it returns a
	 * free neighbour tile of the target that is reachable on the relevant map. If no target yields
	 * such a tile, it returns null.
	 */
	int[] findTargetPoint(Unit[] targets,boolean includeOccupied,byte[][] moveMap){
		int[] found = null;
		int[][] offsets = new int[][]{
					{0, 1},{1,0},{0,-1},{-1,0}
				 }; //上下左右地图上的四个方向
		int lowestHP = 999;
		int lowestIndex = -1;
		int selectedIndex = -1;
		search:{
		// This loop ends only through a return or a break out of search. Each pass handles one
		// target.
		for(int pass=1;pass>0;pass++){
			if(pass % 1==0){
				//选出当前血量最低的一个敌方单位
				lowestIndex = -1;
				lowestHP = 999;
				// Because the test uses <=, a tie in hp goes to the later index.
				for(int i=0;i<targets.length;i++){
					if(targets[i] != null && targets[i].hp <= lowestHP){
						lowestHP = targets[i].hp;
						lowestIndex = i;
					}
				}
				// Every target has been nulled out, so the method returns found, which is null
				// at this point.
				if(lowestIndex == -1){
					break search;
				}else{
					selectedIndex = lowestIndex;
					//判断target是否紧挨在该单位的上下左右
					if((Math.abs(targets[selectedIndex].tileX - tileX) +
							Math.abs(targets[selectedIndex].tileY - tileY)) == 1){
						int[] point = new int[2];
						point[0] = tileX;
						point[1] = tileY;
						return point;
					}
				}
			}
			//开始选择距离此角色最近的路径
			for(int a=0;a<offsets.length;a++){
				int newX = targets[selectedIndex].tileX + offsets[a][0];
				int newY = targets[selectedIndex].tileY + offsets[a][1];
				// The neighbour must lie on the map, hold no unit in unitMap, and have a moveCost
				// of 0 or more.
				if(newY <= game.unitMap.length-1 &&
				   newY >= 0 && newX <= game.unitMap[0].length-1 && newX >= 0 &&	
				   !(game.unitMap[newY][newX] != 0) &&
				   game.moveCost(newX, newY, range, false, false) >= 0){
						// With includeOccupied true, the first neighbour inside this turn's
						// moveArea is returned at once. Otherwise the first neighbour inside
						// moveMap is kept and the direction scan stops.
						if(includeOccupied == true){
							if(game.moveArea[newY][newX] > 0){
								int[] point = new int[2];
								point[1] = targets[selectedIndex].tileY + offsets[a][1];
								point[0] = targets[selectedIndex].tileX + offsets[a][0];
								return point;
							}
						}else{
							if(moveMap[newY][newX] > 0){
								found = new int[2];
								found[1] = targets[selectedIndex].tileY + offsets[a][1];
								found[0] = targets[selectedIndex].tileX + offsets[a][0];
								if(found != null){
									break;
								}
							}
							}	
				}
			}
			// The chosen target is removed from the caller's array, so the array is consumed. The
			// next pass then tries the next-lowest-hp target.
			targets[selectedIndex] = null;
			if(found != null){
				break search;
			}
		}}//end of search
		return found;
	}
	
	/**
	 * In update, a casting unit's frame drops on every call with no tick check, and the unit does
	 * nothing else meanwhile.
	 */
	public void startWork(int dur){
		STATE = STATE_CASTING;
		frame = dur;
	}
		
	public void setDodged(int dur){
		STATE = STATE_DODGED;
		frame = dur;
	}
		
	/**
	 * Draws the unit at its camera-adjusted pixel position. Style 0 draws the small map sprite
	 * from unitImage; any other style draws the battle pose from battleImage. Each sheet frame is
	 * shown by clipping a frame-sized window and offsetting the whole image so that the frame
	 * lands in that window.
	 */
	public void paint(Graphics graphics, DirectGraphics direct, byte style) {
		if(!alive){
			return;
		}
		int DrawX = pixelX+game.cameraX;
		// The -6 lifts the sprite above its tile so the taller frame overlaps the tile above.
		int DrawY = pixelY+game.cameraY-6;
		byte roundIndex = 0;
		int img_width;
		// img_width is needed for the horizontally flipped draws, which address frames from the
		// right edge of the sheet.
		if(style == 0){
			img_width = game.unitImage.getWidth();
		}else{
			img_width = game.battleImage.getWidth();
		}
		
		int fw = 16;	
		int fh = 29;
		
		if(style == 0){
			switch(facing){
			case 0:
				// spriteIndex picks the walking frame; for example, 3 shows the 16-pixel-wide
				// column starting at x=56 of unitImage, anchored TOP|LEFT.
				if(spriteIndex == 3){
					graphics.setClip(DrawX, DrawY, fw, fh);
					graphics.drawImage(game.unitImage, DrawX-56, DrawY, 0x10|0x04);
				}else if(spriteIndex == 2){
					graphics.setClip(DrawX+4, DrawY, 8, fh);
					graphics.drawImage(game.unitImage, DrawX+4-72, DrawY, 0x10|0x04);
				}else if(spriteIndex == 1){
					graphics.setClip(DrawX, DrawY, 15, fh);
					graphics.drawImage(game.unitImage, DrawX-81, DrawY, 0x10|0x04);
				}else{
					graphics.setClip(DrawX+4, DrawY, 8, fh);
					graphics.drawImage(game.unitImage, DrawX+4-72, DrawY, 0x10|0x04);
				}
				break;
			case 1:
				roundIndex = 0;
				// pixelY%9 alternates two frames as the unit walks vertically: at pixelY 50 the
				// result is 5, which is greater than 4 and gives the frame at x=28, while at
				// pixelY 54 the result is 0 and gives the frame at x=42.
				roundIndex = (byte)(pixelY%9);
				graphics.setClip(DrawX+1, DrawY, 14, fh);
				if(roundIndex>4){
					graphics.drawImage(game.unitImage, DrawX+1-28, DrawY, 0x10|0x04);
				}else{
					graphics.drawImage(game.unitImage, DrawX+1-42, DrawY, 0x10|0x04);
				}
				break;
			case 2:
				if(spriteIndex == 3){
					graphics.setClip(DrawX, DrawY, fw, fh);
					// After a horizontal flip, a source frame at x with width w appears at
					// img_width-x-w. Subtracting that offset places the mirrored frame at DrawX;
					// for example, a 200-wide sheet puts the 16-wide frame at 56 at offset 128.
					direct.drawImage(game.unitImage, DrawX-(img_width-56-fw), DrawY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
				}else if(spriteIndex == 2){
					graphics.setClip(DrawX+4, DrawY, 8, fh);
					direct.drawImage(game.unitImage, DrawX+4-(img_width-72-8), DrawY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
				}else if(spriteIndex == 1){
					graphics.setClip(DrawX, DrawY, 15, fh);
					direct.drawImage(game.unitImage, DrawX-(img_width-81-15), DrawY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
				}else{
					graphics.setClip(DrawX+4, DrawY, 8, fh);
					direct.drawImage(game.unitImage, DrawX+4-(img_width-72-8), DrawY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
				}
				break;
			case 3:
				roundIndex = 0;
				roundIndex = (byte)(pixelY%9);
				graphics.setClip(DrawX+1, DrawY, 14, fh);
				if(roundIndex>4){
					graphics.drawImage(game.unitImage, DrawX+1-0, DrawY, 0x10|0x04);
				}else{
					graphics.drawImage(game.unitImage, DrawX+1-14, DrawY, 0x10|0x04);
				}
				break;
			}
		}else{
			// Battle-screen drawing: the PREPARE pose first, otherwise the idle, damaged or dodged
			// pose.
			roundIndex = 0;
			if(this.STATE == STATE_PREPARE){
				fw = 25;
				fh = 30;
				// During a plain attack, every even frame shifts the sprite 2 pixels to the right,
				// which makes it shake.
				if(frame % 2== 0 && game.skillIndex < 0){
					DrawX+=2;
				}
				graphics.setClip(DrawX, DrawY, fw, fh);
				// Battle poses exist only facing left or right, so an up or down facing falls back
				// to prevFacing, which only ever stores horizontal facings.
				int sideFacing = facing;
				if(facing == 1 || facing == 3){
					sideFacing = prevFacing;
				}
				graphics.setColor(0x683500);
				if(sideFacing == 0){
					if(shielded){
						graphics.setClip(DrawX+3-2, DrawY+3+10, 14+2, 15);
						direct.drawImage(game.battleImage, DrawX+3-2-(img_width-(spriteOffsetX+16)-16),
								DrawY+3+10-spriteOffsetY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
					}else{
						if(mirrored){
							graphics.setClip(DrawX-5, DrawY+8, 27, 16);
							direct.drawImage(game.battleImage, DrawX-5-(img_width-spriteOffsetX-27), DrawY+8-spriteOffsetY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
						}else{
							// A plain attack draws the frame 28 pixels further right in the sheet
							// than the skill pose does.
							if(game.skillIndex < 0){
								graphics.drawImage(game.battleImage, DrawX-spriteOffsetX-4-24, DrawY-spriteOffsetY, 0x10|0x04);
							}else{
								graphics.drawImage(game.battleImage, DrawX-spriteOffsetX, DrawY-spriteOffsetY, 0x10|0x04);
							}
							// The weapon overlay is drawn after the body so it appears on top.
							// skillIndex 1 wins; otherwise weaponType 11 to 14 selects a sheet
							// region, and any other type draws no overlay.
							if(game.skillIndex == 1){
								graphics.setClip(DrawX-2, DrawY-2, 28-2, 21-2);
								graphics.drawImage(game.battleImage, DrawX-2-52, DrawY-2-129+25, 0x10|0x04);
							}else if(weaponType == 12 || weaponType == 13){
								graphics.setClip(DrawX-5, DrawY+1+3, 30, 19);
								graphics.drawImage(game.battleImage, DrawX-5-54, DrawY+1+3-135, 0x10|0x04);
							}else if(weaponType == 11){
								graphics.setClip(DrawX-8, DrawY+8, 35, 12);
								graphics.drawImage(game.battleImage, DrawX-8-54, DrawY+8-123, 0x10|0x04);
							}else if(weaponType == 14){
								graphics.setClip(DrawX, DrawY+11, 16, 8);
								graphics.drawImage(game.battleImage, DrawX-90, DrawY+11-125, 0x10|0x04);
							}
						}
					}
				}else{
					if(shielded){
						graphics.setClip(DrawX+3, DrawY+3+10, 14, 15);
						graphics.drawImage(game.battleImage, DrawX+3-spriteOffsetX-16, DrawY+3+10-spriteOffsetY, 0x10|0x04);
					}else{
						if(mirrored){
							graphics.setClip(DrawX, DrawY+8, 27, 16);
							graphics.drawImage(game.battleImage, DrawX-spriteOffsetX, DrawY+8-spriteOffsetY, 0x10|0x04);
						}else{
							if(game.skillIndex < 0){
								direct.drawImage(game.battleImage, DrawX-(img_width-spriteOffsetX-4-24-24), DrawY-spriteOffsetY, 
									0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}else{
								direct.drawImage(game.battleImage, DrawX-(img_width-spriteOffsetX-25), DrawY-spriteOffsetY, 
										0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}
							if(game.skillIndex == 1){
								graphics.setClip(DrawX+2, DrawY-2, 28-2, 21-2);
								direct.drawImage(game.battleImage, DrawX+2-(img_width-52-26), DrawY-2-129+25, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}else if(weaponType == 12 || weaponType == 13){
								graphics.setClip(DrawX, DrawY+5, 30, 19);
								direct.drawImage(game.battleImage, DrawX-(img_width-30-54), DrawY+5-135, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}else if(weaponType == 11){
								graphics.setClip(DrawX-5, DrawY+8, 35, 12);
								direct.drawImage(game.battleImage, DrawX-5-(img_width-35-54), DrawY+8-123, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}else if(weaponType == 14){
								graphics.setClip(DrawX+15, DrawY+11, 16, 8);
								direct.drawImage(game.battleImage, DrawX+15-5-(img_width-16-90), DrawY+11-125, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}
						}
					}
				}
			}else{
				//受到伤害时闪烁显示数字
				if(this.floatingDamage > 0 && frame % 2 == 0){
					String message = String.valueOf(floatingDamage);
					game.drawNumber(DrawX+4, DrawY+8, graphics, message, 4);
					if(game.skillIndex >= 0){
						// When a skill hit it, sparks appear at a random 0..14 pixel offset, using
						// one of the 2x2 grid of 9x9 cells at sheet x 88.
						int sparkX = DrawX + Math.abs(game.random.nextInt()%15);
						int sparkY = DrawY + Math.abs(game.random.nextInt()%15);
						graphics.setClip(sparkX, sparkY, 9, 9);
						graphics.drawImage(game.battleImage, sparkX-(88+Math.abs(game.random.nextInt()%2)*9),
								sparkY-Math.abs(game.random.nextInt()%2)*9, 0x10|0x04);
						graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
					}
					return;
				}
				fw = 25;
				fh = 30;
				graphics.setClip(DrawX, DrawY, fw, fh);
				int sideFacing = facing;
				if(facing == 1 || facing == 3){
					sideFacing = prevFacing;
				}
				if(sideFacing == 0){
					if(shielded){
						graphics.setClip(DrawX+3, DrawY+3+10, 14, 15);
						direct.drawImage(game.battleImage, DrawX+3-(img_width-spriteOffsetX-14), DrawY+3+10-spriteOffsetY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
					}else{
						if(mirrored){
							graphics.setClip(DrawX, DrawY+8, 27, 16);
							direct.drawImage(game.battleImage, DrawX-(img_width-spriteOffsetX-27), DrawY+8-spriteOffsetY, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
						}else{
							graphics.drawImage(game.battleImage, DrawX-spriteOffsetX-4-24, DrawY-spriteOffsetY, 0x10|0x04);
							if(weaponType == 13 || weaponType == 12){
								graphics.setClip(DrawX-5, DrawY+1+3, 30, 19);
								graphics.drawImage(game.battleImage, DrawX-5-54, DrawY+1+3-135, 0x10|0x04);
							}else if(weaponType == 11){
								graphics.setClip(DrawX-8, DrawY+8, 35, 12);
								graphics.drawImage(game.battleImage, DrawX-8-54, DrawY+8-123, 0x10|0x04);
							}else if(weaponType == 14){
								graphics.setClip(DrawX, DrawY+11, 16, 8);
								graphics.drawImage(game.battleImage, DrawX-90, DrawY+11-125, 0x10|0x04);
							}
						}
					}
				}else{
					if(shielded){
						graphics.setClip(DrawX+3, DrawY+3+10, 14, 15);
						graphics.drawImage(game.battleImage, DrawX+3-spriteOffsetX, DrawY+3+10-spriteOffsetY, 0x10|0x04);
					}else{
						if(mirrored){
							graphics.setClip(DrawX, DrawY+8, 27, 16);
							graphics.drawImage(game.battleImage, DrawX-spriteOffsetX, DrawY+8-spriteOffsetY, 0x10|0x04);
						}else{
							direct.drawImage(game.battleImage, DrawX-(img_width-spriteOffsetX-28-24), DrawY-spriteOffsetY, 
									0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							if(weaponType == 13 || weaponType == 12){
								graphics.setClip(DrawX, DrawY+6, 30, 19);
								direct.drawImage(game.battleImage, DrawX-(img_width-30-54), DrawY+6-135, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}else if(weaponType == 11){
								graphics.setClip(DrawX-5, DrawY+8, 35, 12);
								direct.drawImage(game.battleImage, DrawX-5-(img_width-35-54), DrawY+8-123, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}else if(weaponType == 14){
								graphics.setClip(DrawX+15, DrawY+11, 16, 8);
								direct.drawImage(game.battleImage, DrawX+15-5-(img_width-16-90), DrawY+11-125, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
							}
						}
					}
				}
				// On odd frames the number is drawn over the body, which completes the flicker.
				if(this.floatingDamage > 0){
					String message = String.valueOf(floatingDamage);
					game.drawNumber(DrawX+4, DrawY+8, graphics, message, 4);
				}
				if(this.STATE == STATE_DODGED){
					graphics.setColor(0xff0000);
					// The clip is reset to the full screen before the label is drawn, so the
					// sprite clip does not cut the text. The BOTTOM|HCENTER anchor centres the
					// label above the unit.
					graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
					graphics.drawString("躲过了！", DrawX+12, DrawY, 0x20|0x01);
				}
			}
			
			// acted is set by moveToTile when the unit finishes acting. It draws an 8x8 icon at
			// the lower-right corner of the battle frame.
			if(this.acted){
				graphics.setClip(DrawX+25-8, DrawY+6+25-8, 8, 8);
				graphics.drawImage(game.battleImage, DrawX+25-8-93, DrawY+6+25-8-90, 0x10|0x04);
			}
		}
		// The full-screen clip is restored so the caller's later drawing is not confined to the
		// last sprite window.
		graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
	}

	/**
	 * Draws one of several special animations, selected by the effect code, at the unit's
	 * position. frame drives the animation step, and codes 8 and 10 fall back to paint for the
	 * map sprite. Every path ends by restoring the full-screen clip.
	 */
	public void drawEffect(Graphics graphics, DirectGraphics direct, byte effect) {
		int DrawX = pixelX+game.cameraX;
		int DrawY = pixelY+game.cameraY-6;
		switch(effect){
		case 7:{
			// With frame%5, step 4 draws only the alternate pose. Steps 0 to 3 draw the pose plus
			// a bar that moves 10 pixels per step, from DrawX-38 at step 0 to DrawX-8 at step 3.
			int step = frame%5;
			if(step > 3){
				graphics.setClip(DrawX, DrawY, 26, 32);
				graphics.drawImage(game.battleImage, DrawX-80, DrawY-31, 0x10|0x04);
				break;
			}
			graphics.setClip(DrawX, DrawY, 26, 32);
			graphics.drawImage(game.battleImage, DrawX-54, DrawY-31, 0x10|0x04);
			graphics.setClip(DrawX-2, DrawY-2, 26, 19);
			graphics.drawImage(game.battleImage, DrawX-2-52, DrawY-2-104, 0x10|0x04);
			graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
			graphics.setColor(204, 153, 0);
			graphics.drawRect(DrawX-40+(step+1)*10-8, DrawY+6, 8, 1);
			break;
		}
		case 8:
			// Only a casting unit shows the two-frame casting pose, switched every 2 frames; any
			// other state draws the map sprite instead.
			if(STATE == STATE_CASTING){
				int step = frame%4;
				graphics.setClip(DrawX, DrawY, 24, 24);
				if(step > 1){
					graphics.drawImage(game.unitImage, DrawX-59, DrawY-29, 0x10|0x04);
				}else{
					graphics.drawImage(game.unitImage, DrawX-83, DrawY-29, 0x10|0x04);
				}
				break;
			}
			paint(graphics, direct, (byte)0);
			break;
		case 9:{
			// The step chooses both the face overlay and the bubble text. Steps 1 and 3 keep the
			// 15x15 clip, while steps 0 and 2 narrow it to 11x11.
			int step = frame%4;
			graphics.setClip(DrawX+4, DrawY+22, 15, 15);
			String bubble = "";
			if(step == 0){
				bubble = "@_@";
				graphics.setClip(DrawX+6, DrawY+18+6, 11, 11);
				graphics.drawImage(game.unitImage, DrawX+6-80, DrawY+6+18-54, 0x10|0x04);
			}else if(step == 1){
				bubble = "@_#";
				graphics.drawImage(game.unitImage, DrawX+4-91, DrawY+4+18-53, 0x10|0x04);
			}else if(step == 2){
				bubble = "#_@";
				graphics.setClip(DrawX+6, DrawY+18+6, 11, 11);
				graphics.drawImage(game.unitImage, DrawX+6-80, DrawY+6+18-65, 0x10|0x04);
			}else if(step == 3){
				bubble = "##";
				graphics.drawImage(game.unitImage, DrawX+4-91, DrawY+4+18-68, 0x10|0x04);
			}
			graphics.setClip(DrawX+4, DrawY, 15, 18);
			graphics.drawImage(game.unitImage, DrawX-60, DrawY-55, 0x10|0x04);
			//对话气泡
			graphics.setClip(DrawX, DrawY-20, 25, 20);
			graphics.setColor(255, 255, 255);
			// The two small round rectangles form the bubble's tail and the large one its body;
			// the text is then drawn in black.
			graphics.fillRoundRect(DrawX, DrawY-3, 5, 5, 3, 3);
			graphics.fillRoundRect(DrawX, DrawY-7, 3, 3, 3, 3);
			graphics.fillRoundRect(DrawX, DrawY-20, 25, 15, 20, 20);
			graphics.setColor(0, 0, 0);
			graphics.drawString(bubble, DrawX+3, DrawY-18, 0x10|0x04);
			break;
		}
		case 10:
			paint(graphics, direct, (byte)0);
			break;
		case 11:{
			// frame%6 gives "Z" for steps 4 and 5, "ZZz" for steps 0 and 1, and "Zz" for steps 2
			// and 3.
			int step = frame%6;
			graphics.setClip(DrawX, DrawY+18, 15, 15);
			String bubble;
			if(step > 3){
				bubble = "Z";
			}else if(step < 2){
				bubble = "ZZz";
			}else{
				bubble = "Zz";
			}
			graphics.setClip(DrawX, DrawY, 15, 18);
			graphics.drawImage(game.unitImage, DrawX-64, DrawY-55, 0x10|0x04);
			graphics.setClip(DrawX, DrawY-20, 25, 20);
			graphics.setColor(255, 255, 255);
			graphics.fillRoundRect(DrawX, DrawY-3, 5, 5, 3, 3);
			graphics.fillRoundRect(DrawX, DrawY-7, 3, 3, 3, 3);
			graphics.fillRoundRect(DrawX, DrawY-20, 25, 15, 20, 20);
			graphics.setColor(0, 0, 0);
			graphics.drawString(bubble, DrawX+3, DrawY-20, 0x10|0x04);
			break;
		}
		case 12:{
			int step = frame%5;
			if(step > 3){
				graphics.setClip(DrawX, DrawY, 26, 32);
				graphics.drawImage(game.battleImage, DrawX-80, DrawY-31, 0x10|0x04);
				// Integer division makes the overlay slide 5 pixels to the right every 10 frames;
				// for example, frame 20 places it at DrawX-50.
				graphics.setClip(DrawX-60+frame/10*5, DrawY+16, 27, 16);
				direct.drawImage(game.battleImage, DrawX-60+frame/10*5-(game.battleImage.getWidth()-27-79), DrawY+16-105,
						0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
				break;
			}
			graphics.setClip(DrawX, DrawY, 26, 32);
			graphics.drawImage(game.battleImage, DrawX-54, DrawY-31, 0x10|0x04);
			graphics.setClip(DrawX-2, DrawY-2, 26, 19);
			graphics.drawImage(game.battleImage, DrawX-2-52, DrawY-2-104, 0x10|0x04);
			graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
			graphics.setClip(DrawX-60+frame/10*5, DrawY+12, 27, 16);
			direct.drawImage(game.battleImage, DrawX-60+frame/10*5-(game.battleImage.getWidth()-27-79), DrawY+12-105,
					0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
			graphics.setColor(204, 153, 0);
			graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
			graphics.drawRect(DrawX-40+(step+1)*10-8, DrawY+6, 8, 1);
			break;
		}
		case 13:{
			graphics.setClip(DrawX, DrawY, 26, 32);
			// Above frame 20 the poses are drawn unflipped, and from 20 down they are drawn
			// mirrored. In both cases frame%4 alternates two poses and a 2-pixel lift.
			if(frame > 20){
				int step = frame%4;
				if(step == 0){
					graphics.drawImage(game.battleImage, DrawX-54, DrawY-31, 0x10|0x04);
				}else if(step == 1){
					graphics.setClip(DrawX, DrawY-2, 26, 32);
					graphics.drawImage(game.battleImage, DrawX-54, DrawY-2-31, 0x10|0x04);
				}else if(step == 2){
					graphics.drawImage(game.battleImage, DrawX-80, DrawY-31, 0x10|0x04);
				}else{
					graphics.setClip(DrawX, DrawY-2, 26, 32);
					graphics.drawImage(game.battleImage, DrawX-80, DrawY-2-31, 0x10|0x04);
				}
				break;
			}
			int step = frame%4;
			int img_width = game.battleImage.getWidth();
			if(step == 0){
				direct.drawImage(game.battleImage, DrawX-(img_width-54-26), DrawY-31, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
			}else if(step == 1){
				graphics.setClip(DrawX, DrawY-2, 26, 32);
				direct.drawImage(game.battleImage, DrawX-(img_width-54-26), DrawY-31-2, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
			}else if(step == 2){
				direct.drawImage(game.battleImage, DrawX-(img_width-80-26), DrawY-31, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
			}else if(step == 3){
				graphics.setClip(DrawX, DrawY-2, 26, 32);
				direct.drawImage(game.battleImage, DrawX-(img_width-80-26), DrawY-31-2, 0x10|0x04, DirectGraphics.FLIP_HORIZONTAL);
			}
			break;
		}
		case 14:
			// This case changes spriteIndex on every draw call, so it also advances the frame used
			// by later style 0 paint calls.
			spriteIndex--;
			if(spriteIndex == 0){
				spriteIndex = 3;
			}
			graphics.setClip(DrawX, DrawY, 28, 29);
			if(spriteIndex > 1){
				graphics.drawImage(game.unitImage, DrawX-1, DrawY-30, 0x10|0x04);
			}else{
				graphics.drawImage(game.unitImage, DrawX-29, DrawY-30, 0x10|0x04);
			}
			break;
		case 15:
			if(frame%5 > 1){
				graphics.setClip(DrawX-6, DrawY-10, 23, 29);
				graphics.drawImage(game.unitImage, DrawX-6-0, DrawY-10-60, 0x10|0x04);
				break;
			}
			graphics.setClip(DrawX-6-11, DrawY-10, 25, 29);
			graphics.drawImage(game.unitImage, DrawX-6-11-26, DrawY-10-60, 0x10|0x04);
			break;
		case 16:{
			int step = frame%6;
			graphics.setClip(DrawX, DrawY+18, 15, 15);
			String bubble;
			if(step > 3){
				bubble = ".";
			}else if(step < 2){
				bubble = ". . .";
			}else{
				bubble = ". .";
			}
			graphics.setClip(DrawX, DrawY, 15, 18);
			graphics.drawImage(game.unitImage, DrawX-64, DrawY-55, 0x10|0x04);
			graphics.setClip(DrawX, DrawY-20, 25, 20);
			graphics.setColor(255, 255, 255);
			graphics.fillRoundRect(DrawX, DrawY-3, 5, 5, 3, 3);
			graphics.fillRoundRect(DrawX, DrawY-7, 3, 3, 3, 3);
			graphics.fillRoundRect(DrawX, DrawY-20, 25, 15, 20, 20);
			graphics.setColor(0, 0, 0);
			graphics.drawString(bubble, DrawX+3, DrawY-20, 0x10|0x04);
			break;
		}
		case 17:{
			// The whole effect is drawn 10 pixels up and to the left of the unit.
			DrawX -= 10;
			DrawY -= 10;
			graphics.setClip(DrawX, DrawY, 26, 32);
			int step = frame%8;
			if(step > 4){
				graphics.drawImage(game.battleImage, DrawX-54, DrawY-31, 0x10|0x04);
				graphics.setClip(DrawX-10, DrawY+10, 29, 16);
				graphics.drawImage(game.battleImage, DrawX-10-56, DrawY+10-135, 0x10|0x04);
				break;
			}
			graphics.drawImage(game.battleImage, DrawX-80, DrawY-31, 0x10|0x04);
			graphics.setClip(DrawX-5, DrawY+10, 29, 16);
			graphics.drawImage(game.battleImage, DrawX-5-56, DrawY+10-135, 0x10|0x04);
			graphics.setClip(DrawX-10, DrawY+15, 9, 9);
			// step%2 selects one of two 9x9 cells, offset diagonally in the sheet.
			graphics.drawImage(game.battleImage, DrawX-10-(88+step%2*9), DrawY+15-(136+step%2*9), 0x10|0x04);
			break;
		}
		}
		graphics.setClip(0, 0, GameController.SCREEN_WIDTH, GameController.SCREEN_HEIGHT);
	}

	/**
	 * Sets fixed default stats and places nothing on the map; setTile or load must place the
	 * unit. Weapon types 11 to 14 get a style name, other types leave styleName null, and the
	 * skill arrays stay null until setSkills or load.
	 */
	public Unit(GameScene g, String name,byte weaponType) {
		game = g;
		maxHp = 100;
		maxMp = 50;
		hp = 100;
		mp = 50;
		agility = 50;
		weaponSkill = 10;
		eyesight = 10;
		this.name = name;
		this.weaponType = weaponType;
		range = 5;
		strength = 30;
		endurance = 20;
		alive = true;
		enemy = false;
		if(weaponType == 11){
			styleName = "刀法";
		}else if(weaponType == 12){
			styleName = "枪法";
		}else if(weaponType == 13){
			styleName = "钩镰枪法";
		}else if(weaponType == 14){
			styleName = "锏法";
		}
	}
	
	/**
	 * Writes 1 into targetMap for the area the skill at skillIndex covers around (startX, startY).
	 * Cells outside the pattern keep their previous values, and a skill name not listed leaves the
	 * map unchanged.
	 */
	public void applySkillArea(int skillIndex,byte[][] targetMap,int startX,int startY){
		//将攻击范围拿出来放到movemap
		String skillName = this.skillNames[skillIndex];
		if(skillName.compareTo("丹凤朝阳")==0 ||skillName.compareTo("钩魂锁") == 0 ||
				skillName.compareTo("蚀月斩") == 0 ||
				skillName.compareTo("回马枪") == 0 ||skillName.compareTo("气疗术") == 0){
			int[][] offsets = new int[][]{
				{-1, 0},{0,-1},{1,0},{0,1} //上下左右地图上的四个方向
			 };
			for(int a=0;a<offsets.length;a++){
				int newX = startX + offsets[a][0];
				int newY = startY + offsets[a][1];
				if(newY <= targetMap.length -1 && newY >= 0 &&
					newX <= targetMap[0].length -1 && newX >= 0){
					targetMap[newY][newX] = 1;
				}
			}
		}else if(skillName.compareTo("下山虎") == 0){
			int[][] offsets = new int[][]{
					{-1, 0},{-1,1},{0,-1},{1,-1},
					{1, 0},{1,1},{0,1},{-1,-1}
				 };
			for(int a=0;a<offsets.length;a++){
				int newX = startX + offsets[a][0];
				int newY = startY + offsets[a][1];
				if(newY <= targetMap.length -1 && newY >= 0 &&
					newX <= targetMap[0].length -1 && newX >= 0){
					targetMap[newY][newX] = 1;
				}
			}
		}else if(skillName.compareTo("连珠箭") == 0 ||
				skillName.compareTo("连环箭")==0){
			// Arrow skills reach 3 tiles, or 4 when the skill level is above 500. After
			// game.floodRange fills that area, the four orthogonal neighbours are cleared back to
			// 0, so these skills cannot target adjacent tiles.
			int skillRange = 3;
			int skillLv = this.skillLevels[skillIndex];
			if(skillLv > 500) skillRange = 4;
			game.floodRange(startX,
				startY,skillRange,targetMap,true,true);
			
			int[][] offsets = new int[][]{
					{-1, 0},{0,-1},{1,0},{0,1} //上下左右地图上的四个方向
				 };
				for(int a=0;a<offsets.length;a++){
					int newX = startX + offsets[a][0];
					int newY = startY + offsets[a][1];
					if(newY <= targetMap.length -1 && newY >= 0 &&
					newX <= targetMap[0].length -1 && newX >= 0){
						targetMap[newY][newX] = 0;
					}
				}
		}
	}
	
	/**
	 * Marks the tiles a skill aimed at (startingx, startingy) would hit and collects the units
	 * found there. It replaces game.pendingTargets with a new 3-slot array whose slot 0 is the unit
	 * on the aimed tile, which may be null.
	 */
	public void markSkillTargets(int skillIndex,byte[][] targetMap,int startingx,int startingy){
		int[][] offsets = new int[][]{
				{-1, 0},{0,-1},{1,0},{0,1} //上下左右地图上的四个方向
			 };
		String skillName = this.skillNames[skillIndex];
		targetMap[startingy][startingx] = 1;
		this.game.pendingTargets = null;
		this.game.pendingTargets = new Unit[3];
		this.game.pendingTargets[0] = game.unitAt(startingx,startingy);
		int b = -1;
		if(skillName.compareTo("丹凤朝阳") == 0){
			//选择方向
			for(int a=0;a<offsets.length;a++){
				if(tileX+offsets[a][0] == startingx &&
					tileY+offsets[a][1] == startingy){
					b = a;
					break;
				}
			}
			if(b == -1){
				return;
			}
			targetMap[startingy][startingx] = 1;
			// The line extends up to two more tiles past the target; for example, caster (5,5)
			// aiming at (6,5) gives b=2 and marks (7,5) and (8,5). An off-map step is skipped
			// without moving, and found units fill the first free slot.
			for(int a=0;a<2;a++){
				int newX = startingx + offsets[b][0];
				int newY = startingy + offsets[b][1];
				if(newY <= targetMap.length -1 && newY >= 0 &&
				newX <= targetMap[0].length -1 && newX >= 0){
					startingx = newX;
					startingy = newY;
					targetMap[newY][newX] = 1;
					Unit u = game.unitAt(newX,newY);
					if(u != null && u.enemy){
						for(int k=0;k<this.game.pendingTargets.length;k++){
							if(this.game.pendingTargets[k]==null) {
								this.game.pendingTargets[k] = game.unitAt(newX,newY);
								break;
							}
						}
					}
				}
			}
		}else if(skillName.compareTo("回马枪") == 0){
			//选择方向
			for(int a=0;a<offsets.length;a++){
				if(startingx+offsets[a][0] == tileX &&
					startingy+offsets[a][1] == tileY){
					b = a;
					break;
				}
			}
			if(b == -1){
				return;
			}
			int newX = startingx + 2*offsets[b][0];
			int newY = startingy + 2*offsets[b][1];
			if(newY <= targetMap.length -1 &&
			newY >= 0 && newX <= targetMap[0].length -1 && newX >= 0){
				targetMap[newY][newX] = 1;
				Unit u = game.unitAt(newX,newY);
				if(u != null && u.enemy){
					this.game.pendingTargets[1] = game.unitAt(newX,newY);
				}
				return;
			}
		}else if(skillName.compareTo("蚀月斩") == 0){
			// Marks the neighbours of the aimed tile that are diagonal to the caster; for example,
			// caster (5,5) aiming at (6,5) marks (6,4) and (6,6).
			for(int a=0;a<offsets.length;a++){
				int newX = startingx + offsets[a][0];
				int newY = startingy + offsets[a][1];
				if(newY <= targetMap.length -1 && newY >= 0 &&
				newX <= targetMap[0].length -1 && newX >= 0){
					if(Math.abs(newX-tileX) == 1 && Math.abs(newY-tileY) == 1){
						targetMap[newY][newX] = 1;
						Unit u = game.unitAt(newX,newY);
						if(u != null && u.enemy){
							for(int k=0;k<this.game.pendingTargets.length;k++){
								if(this.game.pendingTargets[k]==null) {
									this.game.pendingTargets[k] = game.unitAt(newX,newY);
									break;
								}
							}
						}
					}
				}
			}	
		}
	}
	
	/**
	 * Damage grows in whole steps of 100 skill levels; for example, index 0 at level 250 gives
	 * 50+2*20 = 90. Indexes other than 0 to 2 give 0.
	 */
	public int skillCost(int index){
		int damage = 0;
		if(index == 0){
			int skillLv = this.skillLevels[index];
			damage += 50 + (skillLv/100)*20;
		}else if(index == 1){
			int skillLv = this.skillLevels[index];
			damage  = 30 + (skillLv/100)*10;
		}else if(index == 2){
			int skillLv = this.skillLevels[index];
			damage =  20 + (skillLv/100)*5;
		}
		return damage;
	}
	
	/**
	 * Returns the orthogonally adjacent unit with the lowest hp around the given tile, or null if
	 * there is none. The parameters shadow the fields of the same name.
	 */
	Unit weakestNeighbour(int tileX,int tileY){
		Unit u = null;
		int lowestHP = 999;
		
		int[][] offsets = new int[][]{
				{0, 1},{1,0},{0,-1},{-1,0} //上下左右地图上的四个方向
			 };
			for(int a=0;a<offsets.length;a++){
				int newX = offsets[a][0] + tileX;
				int newY = offsets[a][1] + tileY;
				if(newY <= game.unitMap.length-1 && newY >= 0 && newX <= game.unitMap[0].length -1 &&
						newX >= 0){
					// unitMap holds a 1-based index into game.allies, and 0 marks an empty cell.
					byte code = game.unitMap[newY][newX];
					// Because the test uses <=, a tie in hp goes to the neighbour checked later in
					// offset order.
					if(code > 0&&(game.allies[code-1].hp<=lowestHP)){
						u = game.allies[code-1];
						lowestHP = game.allies[code-1].hp;
						
					}
				}
			}
		return u;
	}
	
	/**
	 * update keeps the number shown until frame runs out, then returns the unit to IDLE and clears
	 * floatingDamage to -1.
	 */
	public void setDamaged(int amount,int dur){
		STATE = STATE_DAMAGED;
		frame = dur;
		floatingDamage = amount;
	}
	
	/**
	 * Advances the pixel position one step in the facing direction, only while the unit is MOVING,
	 * and clamps it to the map's pixel bounds.
	 */
	public void animate(){
		if(STATE != STATE_MOVING){
			return;
		}
		int increment = moveStep;
		// A negative state moves the unit four times faster; for example, a moveStep of 4
		// moves it 16 pixels per call.
		if(game.state < 0){
			increment = moveStep*4;
		}
		switch(facing){
		case 0:
			pixelX = pixelX-increment;
			if(pixelX < 0){
				pixelX = 0;
			}
			break;
		case 1:
			pixelY = pixelY-increment;
			if(pixelY < 0){
				pixelY = 0;
			}
			break;
		case 2:
			pixelX = pixelX + increment;
			if(pixelX > game.mapPixelWidth){
				pixelX = game.mapPixelWidth;
			}
			break;
		case 3:
			pixelY = pixelY+increment;
			if(pixelY > game.mapPixelHeight){
				pixelY = game.mapPixelHeight;
			}
			break;
		}
	}

	/**
	 * Reads the record written by save, in the same field order. The unit must already have game
	 * set, because item indexes are looked up in game.items.
	 */
	public void load(DataInputStream in) {
		try {
			hp = in.readInt();
			maxHp = in.readInt();
			mp = in.readInt();
			maxMp = in.readInt();
			strength = in.readInt();
			endurance = in.readInt();
			agility = in.readInt();
			eyesight = in.readInt();
			stress = in.readInt();
			weaponSkill = in.readInt();
			range = in.readInt();
			spriteOffsetX = in.readInt();
			spriteOffsetY = in.readInt();
			tileX = in.readInt();
			tileY = in.readInt();
			weaponType = in.readByte();
			facing = in.readByte();
			this.alive = in.readBoolean();
			this.acted = in.readBoolean();
			this.enemy = in.readBoolean();
			this.mirrored = in.readBoolean();
			this.shielded = in.readBoolean();
			
			boolean subStatsPresent = in.readBoolean();
			if(subStatsPresent){
				byte index = in.readByte();
				// The stored byte is used as an index into game.items, while save writes the
				// item's category, so the round trip relies on the category matching the item's
				// index.
				setSubStats(game.items[index]);
			}
			
			boolean mainStatsPresent = in.readBoolean();
			if(mainStatsPresent){
				byte index = in.readByte();
				equipWeapon(game.items[index]);
			}
			
			boolean hasSkills = in.readBoolean();
			if(hasSkills){
				// The skill count is stored as a signed byte, so the arrays are sized from that
				// byte.
				byte len = in.readByte();
				this.skillLevels = new int[len];
				this.skillNames = new String[len];
				this.skillDescs = new String[len];
				for(int a=0;a<len;a++){
					int level = in.readInt();
					String name = in.readUTF();
					String desc = in.readUTF();
					this.skillLevels[a] = level;
					this.skillNames[a] = name;
					this.skillDescs[a] = desc;
				}
			}
			this.name = in.readUTF();
			
			// Pixel, target and last-tile coordinates are derived again from the loaded tile.
			this.setTile(tileX,tileY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ends the unit's action by moving its unitMap entry from the last registered cell to the
	 * current tile. It also sets the unit IDLE, sets state to STATE_BATTLE_CURSOR and marks the
	 * unit as having acted.
	 */
	public void moveToTile() {
		// The index is read before the old cell is cleared, so when the tile has not changed the
		// entry is written back unchanged.
		byte charIndex = game.unitMap[lastTileY][lastTileX];
		game.unitMap[lastTileY][lastTileX] = 0;
		game.unitMap[tileY][tileX] = charIndex;
		lastTileX = tileX;
		lastTileY = tileY;
		STATE = STATE_IDLE;
		game.state = GameScene.STATE_BATTLE_CURSOR;
		this.acted = true;
		pathing = false;
	}
	
	/**
	 * Per-frame driver. It counts down timed states, derives the tile from the pixel position,
	 * finishes attacks, follows path waypoints and, on tick calls, decides between MOVING and
	 * IDLE. Both the order of these steps and the early returns matter.
	 */
	public void update(){
		if(frame > 0){
			if(STATE == Unit.STATE_PREPARE || STATE == Unit.STATE_DAMAGED ||
					STATE == Unit.STATE_DODGED){
				frame--;
			}
			// While frame is above zero, a tick call returns here. A non-tick call goes on but
			// stops before the arrival check below.
			if(game.inBattle == true){
				return;
			}
			
		}else{
			if(STATE == Unit.STATE_DAMAGED || STATE == Unit.STATE_DODGED){
				STATE = Unit.STATE_IDLE;
				floatingDamage = -1;
			}
		}
		// Pixels are converted to tiles with a small bias; for example, pixelX 50 with moveStep 4
		// gives (50+8)/25 = 2.
		tileX = (pixelX+12-moveStep)/25;
		tileY = (pixelY+25-moveStep)/25;
		if(STATE == STATE_CASTING){
			frame--;
			return;
		}else if(STATE == Unit.STATE_PREPARE){
			// act decrements game.extraShots, so the attack completes only once the delay has
			// reached 0.
			if(game.extraShots !=0){
				return;
			}
			if(game.skillIndex < 0){
				moveToTile();
				if(this.enemy == false){
					game.selectNextAlly();
				}
			}else{
				// A skill attack completes only after game.pendingTargets has been cleared to null.
				if(game.pendingTargets == null){
					moveToTile();
					if(this.enemy == false){
						game.selectNextAlly();
					}
				}
			}
			
			return;
		}
		//寻路
		if(pathing == true && this == game.activeUnit &&
				enemy){
			if(pathIndex == -1 && STATE == Unit.STATE_IDLE){
				game.targetUnit = weakestNeighbour(tileX,tileY);
				if(game.targetUnit != null){
					game.state = GameScene.STATE_BATTLE_CURSOR;
					this.act(10);
					return;
				}else{
					game.activeUnit = null;
					moveToTile();
				}
			}
		}
		// Takes the next waypoint as the target tile and facing. prevFacing keeps the last
		// horizontal facing, and pathIndex returns to -1 after the final row.
		if(pathIndex != -1 && STATE == Unit.STATE_IDLE){
			targetX = path[pathIndex][0];
			targetY = path[pathIndex][1];
			if(facing == 0 || facing == 2){
				prevFacing = facing;
			}
			facing = path[pathIndex][2];
			pathIndex++;
			if(pathIndex == path.length){
				pathIndex = -1;
				path = null;
			}
		}
		// The arrival check and the state change run only on tick calls.
		if(!game.inBattle)
			return;
		// The unit counts as arrived once its tile reaches or passes targetX or targetY in the
		// facing direction; for example, facing left stops when tileX <= targetX.
		switch(facing){
		case 0:
			if(tileX <= targetX){
				STATE = Unit.STATE_IDLE;
			}else{
				STATE = Unit.STATE_MOVING;
			}
			break;
		case 1:
			if(tileY <= targetY){
				STATE = Unit.STATE_IDLE;
			}else{
				STATE = Unit.STATE_MOVING;
			}
			break;
		case 2:
			if(tileX >= targetX){
				STATE = Unit.STATE_IDLE;
			}else{
				STATE = Unit.STATE_MOVING;
			}
			break;
		case 3:
			if(tileY >= targetY){
				STATE = Unit.STATE_IDLE;
			}else{
				STATE = Unit.STATE_MOVING;
			}
			break;
		}
		
		if(STATE == Unit.STATE_MOVING){
			frame--;
		}else{
			// When idle, the pixel position snaps to the tile grid and the timer resets.
			pixelX = tileX*25;
			pixelY = tileY*25;
			frame = 0;
		}
	}
	
	/**
	 * Scans the reachable cells of moveMap for the one farthest from the target. It returns false
	 * when no reachable cell lies away from the target or no path leads there; otherwise it builds
	 * a path from that cell to this unit and starts following it.
	 */
	public boolean findPathTo(byte[][] moveMap,Unit target){
		int farthestX,farthestY,lowestMoveLeft;
		farthestX = farthestY = -1;
		lowestMoveLeft = 0;
		for(int y=0;y<moveMap.length;y++){
			for(int x=0;x<moveMap[0].length;x++){
				if(moveMap[y][x] > 0){
					 int moveLeft = Math.abs(x-target.tileX)+Math.abs(y-target.tileY);
					 if(moveLeft > lowestMoveLeft){
						 farthestX = x;
						 farthestY = y;
						 lowestMoveLeft = moveLeft;
					 }
				}
			}
		}
		if(lowestMoveLeft == 0){
			return false;
		}
		
		return this.computePath(farthestX, farthestY, tileX, tileY, this.range, moveMap);
	}

	/**
	 * Builds path by climbing moveMap from (startX, startY) to the cell whose value equals the one
	 * at (endX, endY), then storing the route reversed. It fails when the two tiles are the same,
	 * when the start is unreachable or when the start is occupied.
	 */
	boolean computePath(int startX,int startY,int endX,int endY,int maxSteps,byte[][] moveMap){
		if(startX == endX && startY == endY || moveMap[startY][startX] == 0 || game.unitMap[startY][startX] != 0){
			return false;
		}
		//路径长度的上限
		int maxLength = maxSteps*(4+(maxSteps-1)*2)+1;
		if(maxLength > game.mapTiles.length*game.mapTiles[0].length){
			maxLength = game.mapTiles.length*game.mapTiles[0].length;
		}
		byte[][] steps = new byte[maxLength][3];
		int[][] offsets = new int[][]{
				{-1, 0},{0,-1},{1,0},{0,1}
			 };
		byte value = moveMap[startY][startX];
		int count = 0;
		int dir = -1;
		steps[0][0] = (byte)startX;
		steps[0][1] = (byte)startY;
		//沿着数值增大的方向一直走到终点
		while(value != moveMap[endY][endX]){
			int curX = startX;
			int curY = startY;
			// value is updated inside the loop, so the highest-valued neighbour above the current
			// value is chosen, and on a tie the one earlier in offset order wins.
			for(int a=0;a<offsets.length;a++){
				int newX = curX + offsets[a][0];
				int newY = curY + offsets[a][1];
				if(newX >= 0 && newY >= 0 && newX <= moveMap[0].length-1 && newY <= moveMap.length-1){
					byte next = moveMap[newY][newX];
					if(next > value){
						startX = newX;
						startY = newY;
						value = next;
						dir = a;
					}
				}
			}
			count++;
			steps[count][0] = (byte)startX;
			steps[count][1] = (byte)startY;
			// Each step stores the direction used to leave it, and the last step repeats the final
			// direction.
			steps[count-1][2] = (byte)dir;
		}
		steps[count][2] = (byte)dir;
		//倒序保存路径，方向也要反过来
		path = new byte[count+1][3];
		int from = 0;
		int to = path.length-1;
		while(to >= 0){
			path[to][0] = steps[from][0];
			path[to][1] = steps[from][1];
			if(steps[from][2] == 0){
				path[to][2] = 2;
			}else if(steps[from][2] == 2){
				path[to][2] = 0;
			}else if(steps[from][2] == 1){
				path[to][2] = 3;
			}else if(steps[from][2] == 3){
				path[to][2] = 1;
			}
			to--;
			from++;
		}
		pathIndex = 0;
		return true;
	}

	/**
	 * Keeps a new ItemInfo built from c's fields rather than a reference to c itself.
	 */
	public void equipWeapon(ItemInfo c) {
		weapon = new ItemInfo(c.category ,c.type ,c.name,c.amount,0, (byte)1);
	}

	/**
	 * Attempts one pixel step in startingFacing; the call is ignored while the unit is already
	 * MOVING. The tile the leading edge would enter is probed with game.moveCost, and the unit
	 * moves moveStep pixels only if the cost is 0 or more.
	 */
	public void walk(int startingFacing){
		if(STATE == Unit.STATE_MOVING)
			return;
		if(facing == 0 || facing == 2){
			prevFacing = facing;
		}
		facing = startingFacing;
		frame = 10;
		int newX,newY;
		switch(startingFacing){
		case 0:
			// Moving left requires pixelX to be at least 4. The probe tile comes from the new left
			// edge; for example, pixelX 50 gives (50-4)/25 = 1.
			if(pixelX >= 4){
				int probeX = (pixelX-moveStep)/25;
				int probeY = (pixelY+20)/25;
				spriteIndex--;
				if(spriteIndex == 0){
					spriteIndex = 3;
				}
				int steps = game.moveCost(probeX, probeY, range,false,true);
				if(steps>=0){
					pixelX -=moveStep;
				}
			}
			break;
		case 1:
			newX = (pixelX+4)/25;
			newY = (pixelY+20)/25;
			int steps = game.moveCost(newX,newY-1,range,false,true);
			if(steps>=0){
				pixelY -=moveStep;
			}
			
			break;
		case 2:
				spriteIndex--;
				if(spriteIndex == 0){
					spriteIndex = 3;
				}
				newX = (pixelX+16)/25;
				newY = (pixelY+16)/25;
				int rightSteps = game.moveCost(newX, newY, range,false,true);
				if(rightSteps>=0){
					pixelX +=moveStep;
				}
			    break;
		case 3:
				newX = (pixelX+10)/25;
				newY = (pixelY+28)/25;
				int downSteps = game.moveCost(newX, newY, range,false,true);
				if(downSteps>=0){
					pixelY +=moveStep;
				}
				break;
		}
	}

	/**
	 * Sets the current, target and last-registered tile to (x, y) and snaps the pixel position to
	 * that tile. It does not touch unitMap.
	 */
	public void setTile(int x, int y) {
		tileX = x;
		targetX = x;
		lastTileX = x;
		tileY = y;
		targetY = y;
		lastTileY = y;
		pixelX = x*25;
		pixelY = y*25;
	}

	/**
	 * Each entry has the form "name|desc" and is split at the first '|'. An entry with no '|'
	 * makes substring throw, and every skill starts at level 1.
	 */
	public void setSkills(String[] skills) {
		this.skillNames = new String[skills.length];
		this.skillDescs = new String[skills.length];
		this.skillLevels = new int[skills.length];
		for(int a=0;a<skills.length;a++){
			String temp = skills[a];
			int index = temp.indexOf("|");
			String skillName = temp.substring(0,index);
			String skillDesc = temp.substring(index+1);
			this.skillNames[a] = skillName;
			this.skillDescs[a] = skillDesc;
			this.skillLevels[a] = 1;
		}
	}

	/**
	 * Like equipWeapon, keeps a new ItemInfo built from c's fields.
	 */
	public void setSubStats(ItemInfo c) {
		armor = new ItemInfo(c.category ,c.type ,c.name,c.amount,0, (byte)1);
	}
	
	//这里算是一个完整的AI模型
	public void think(int maxSearchRange){
		// The unit is flagged as pathing, the target tile starts as its own tile, and moveArea is
		// rebuilt with the tiles reachable within range-1 this turn.
		this.pathing = true;
		game.cursorX = tileX;
		game.cursorY = tileY;
		game.moveArea = null;
		game.moveArea = new byte[game.mapTiles.length][game.mapTiles[0].length];
		game.floodRange(game.cursorX, game.cursorY, range-1, game.moveArea, false,false);
		
		Unit nearestUnit = null;
		int nearCount=0;
		int attackableUnitCount = 0;
		int closest = game.mapTiles.length+game.mapTiles[0].length;
		int[][] offsets = new int[][]{
				 {0, 1},{1,0},{0,-1},{-1,0} //上下左右地图上的四个方向
			 };
		Unit[] units = new Unit[game.allies.length];
		Unit[] attackTargets = new Unit[game.allies.length];
		for(int a=0;a<game.allies.length;a++){
			// Among active units, those within maxSearchRange become candidates to approach. Those
			// within range that have an empty reachable neighbour tile, or with this unit already
			// on a neighbour tile, become attack candidates. The nearest unit overall is also
			// tracked.
			if(game.allies[a].alive){
					 int tempDistance = Math.abs(game.allies[a].tileX - tileX) + 	
											Math.abs(game.allies[a].tileY - tileY);
					 if(tempDistance < maxSearchRange){
						   units[nearCount] = game.allies[a];
						   nearCount++;
					 }
					 if(tempDistance < range){
						for(int b=0;b<offsets.length;b++){
							int targetX = game.allies[a].tileX + offsets[b][0];
							int targetY = game.allies[a].tileY + offsets[b][1];
							if(targetY <= game.unitMap.length-1 && targetY >= 0 && targetX <= game.unitMap[0].length -1 &&
									targetX >= 0 && (game.moveArea[targetY] [targetX] > 0 && 
													 game.unitMap[targetY][targetX] == 0 || 
													tileX == targetX && tileY== targetY)){
							    attackTargets[attackableUnitCount] = game.allies[a];
							    attackableUnitCount++;
							    break;
							}
					 	} 
					 }
					 if(tempDistance < closest){
						 closest = tempDistance;
						 nearestUnit = game.allies[a];
					 }
			}
		}
		// A unit below one fifth of its maxHp, for example under 20 of 100, first tries to retreat
		// from the nearest unit.
		if(this.hp < this.maxHp/5 && findPathTo(game.moveArea,nearestUnit)){
			return;
		}
		byte[][] referenceMoveMap = new byte[game.mapTiles.length][game.mapTiles[0].length];
		// A wider map, three times maxSearchRange, is used for planning beyond this turn's reach.
		game.floodRange(tileX, tileY, maxSearchRange*3, referenceMoveMap, false,false);
		int[] steps = null;
		// Attack candidates take priority; near candidates are tried only when no unit can be
		// attacked this turn.
		if(attackableUnitCount > 0){
			steps = findTargetPoint(attackTargets,true,referenceMoveMap);
		}else if(nearCount > 0){ 
			steps = findTargetPoint(units,false,referenceMoveMap);
		} 
		// With no goal tile, the unit attacks the weakest adjacent unit if there is one; otherwise
		// it ends its action in place.
		if(steps == null){
			game.targetUnit = weakestNeighbour(tileX, tileY);
			if(game.targetUnit != null){
				game.state = GameScene.STATE_ATTACKING;
				this.act(10);
				return;
			}
			game.state = GameScene.STATE_BATTLE_CURSOR;
			game.activeUnit = null;
			moveToTile();
		}else{
			// The goal is the unit's own tile, so it attacks in place or ends its action.
			if(steps[0] == tileX && steps[1] == tileY){
				game.targetUnit = weakestNeighbour(tileX, tileY);
				if(game.targetUnit != null){
					game.state = GameScene.STATE_ATTACKING;
					this.act(10);
					return;
				}else{
					game.activeUnit = null;
					moveToTile();
					return;
				}
			}
			// The path runs from this unit toward the goal. Only the leading part that stays
			// inside this turn's moveArea is kept.
			if(computePath(steps[0], steps[1], tileX, tileY, maxSearchRange, referenceMoveMap)){
				//只保留本回合能走到的那一段路径
				byte[][] temp = new byte[path.length][3];
				System.arraycopy(path, 0, temp, 0, path.length);
				int k = 0;
				while(k<temp.length){
					if(game.moveArea[temp[k][1]][temp[k][0]] > 0){
						k++;
					}else{
						break;
					}
				}
				//往回找一个没有被占据的位置
				while(k!= 0){
					if(game.unitMap[temp[k-1][1]][temp[k-1][0]] == 0){
						break;
					}else{
						k--;
					}
				}
				//无法找到可以行走的位置
				if(k==0){
					game.activeUnit = null;
					path = null;
					pathIndex = -1;
					moveToTile();
					return;
				}
				path = new byte[k][3];
				for(int a=0;a<path.length;a++){
					path[a][0] = temp[a][0];
					path[a][1] = temp[a][1];
					path[a][2] = temp[a][2];
				}
				if(path.length > 0){
					// STATE_MOVING starts the move, and the cursor is set to the final tile
					// of the trimmed path.
					game.state = GameScene.STATE_MOVING;
					game.cursorX = path[path.length-1][0];
					game.cursorY = path[path.length-1][1];
				}
				return;
			}
		}

	}

	/**
	 * Writes the record that load reads, in the same field order: fixed ints, bytes and booleans,
	 * then the sub and main items, then the skills, then the name. The skill count is written as a
	 * byte, and write failures are only printed.
	 */
	public void save(DataOutputStream out) {
		try {
			out.writeInt(hp);
			out.writeInt(maxHp);
			out.writeInt(mp);
			out.writeInt(maxMp);
			out.writeInt(strength);
			out.writeInt(endurance);
			out.writeInt(agility);
			out.writeInt(eyesight);
			out.writeInt(stress);
			out.writeInt(weaponSkill);
			out.writeInt(range);
			out.writeInt(spriteOffsetX);
			out.writeInt(spriteOffsetY);
			out.writeInt(tileX);
			out.writeInt(tileY);
			out.writeByte(weaponType);
			out.writeByte(facing);
			out.writeBoolean(alive);
			out.writeBoolean(this.acted);
			out.writeBoolean(this.enemy);
			out.writeBoolean(this.mirrored);
			out.writeBoolean(this.shielded);
			
			if(this.armor != null){
				out.writeBoolean(true);
				out.writeByte(this.armor.category);
			}else{
				out.writeBoolean(false);
			}
			
			if(this.weapon != null){
				out.writeBoolean(true);
				out.writeByte(this.weapon.category);
			}else{
				out.writeBoolean(false);
			}
			if(this.skillLevels != null){
				out.writeBoolean(true);
				byte len = (byte)this.skillLevels.length;
				out.writeByte(len);
				for(int a=0;a<this.skillLevels.length;a++){
					out.writeInt(this.skillLevels[a]);
					String name = this.skillNames[a];
					out.writeUTF(name);
					String desc = this.skillDescs[a];
					out.writeUTF(desc);
				}
			}else{
				out.writeBoolean(false);
			}
			
			out.writeUTF(this.name);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
