/*
 * Runs every in-world object of the game as one pooled class whose type number picks its
 * behaviour: scripted units (cutscene, dialog, trigger, choice menu), the leader driven by key
 * input, enemies and bosses run by small state machines, and short-lived effects, projectiles and
 * pickups. A unit is filled from level data by load or built by spawn, then init sets per-type
 * stats and the starting mode, with formula stats taken from a Resources profile. Each frame
 * canUpdate ticks the animation and gates update, which dispatches by type to applyMotion (tile
 * and unit collision), the type's own logic and checkAttacks, whose hits flow through receiveHit
 * and takeHit into damage, status effects and death. setMode sends every mode change to a per-type
 * setter that picks the animation, knockback and combat flags. Much state is shared through
 * GameCanvas statics and this class's statics (leader, frameDx/Dz/Dy, ofsX/ofsY), which hold
 * values for one unit at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Builds on Sprite, whose animation, position (x, y, z), home position, frame counter and drawing
 * members are used directly here.
 */
public final class Unit extends Sprite {
   /**
    * The leader, registered by init for type 4; enemy AI, triggers, pickups, charges and quest
    * triggers all measure against it, so it has to be set before any of them update.
    */
   public static Unit leader;
   /**
    * The unit that spawned this one; while it is set, the stat getters (accuracy, evasion,
    * critical, armor and attack) return the owner's values, so projectiles and summons fight with
    * their spawner's stats.
    */
   public Unit owner;
   public Unit target;
   /**
    * Facings are single bits so diagonals combine them: 5 is up with left, 6 down with left, 9 up
    * with right and 10 down with right, which is what directionTo and relativeDirection return.
    */
   public static int FACING_UP = 1;
   public static int FACING_DOWN = 2;
   public static int FACING_LEFT = 4;
   public static int FACING_RIGHT = 8;
   public int type;
   /**
    * State bits read with hasState: 1 is passed to draw and getBounds and flips action X motion, 2
    * is passed to draw, 8 marks a dormant unit, 16 or 64 stop ticking and updating, 32 re-arms
    * triggers and 128 stops only the animation tick. load takes the starting bits from level data.
    */
   public int statusBits = 0;
   /**
    * Per-unit values; slots are read as allSprites indexes by getLinked (links in slots 0 and 1,
    * menu targets in 3, 5, 7 and 9), as the level offset (slot 1), as patrol mode and distance
    * (slots 3 and 4) and, for type-3 triggers, as a status bit number (slot 3).
    */
   public short[] params;
   public int index;
   public int facing;
   public int depthOffset = 1;
   /**
    * -1 means armed; after firing, a trigger stores the fired unit's index or its own animation
    * index, which blocks another firing until it is set back to -1.
    */
   public int firedIndex = -1;
   /**
    * Set to 0, 0, 1, 1 by load and spawn for animations with flag 2 and zeroed by reset; this
    * class only writes them.
    */
   public short[] sideFlags = new short[4];
   public short[] sideFlagsAlt = new short[4];
   /**
    * Stored relative to x, y as left, top, right, bottom: getHitBoxWorld adds x to entries 0 and 2
    * and y to entries 1 and 3. Triggers test it, and its width and height serve as margins for the
    * screen checks.
    */
   public short[] hitBox = new short[4];
   /**
    * The box other units' attacks are tested against once getHurtBoxWorld makes it world-relative;
    * a type-14 minion copies its owner's at init.
    */
   public short[] hurtBox = new short[4];
   /**
    * Scratch arrays refilled on each getHitBoxWorld or getHurtBoxWorld call, so a returned array
    * must be used before the next call on the same unit.
    */
   public short[] worldHitBox = new short[4];
   public short[] worldHurtBox = new short[4];
   /**
    * Per-frame motion set by action tables, AI and input; moveZ changes z, which paint adds to y,
    * so a negative value raises the sprite on screen.
    */
   public int moveX;
   public int moveY;
   public int moveZ;
   /**
    * Dash velocity with an acceleration that brings it back towards zero; applyMotion moves by the
    * velocity, then adds the acceleration, and clears both once the velocity takes the
    * acceleration's sign.
    */
   public int velX;
   public int velZ;
   public int velY;
   public int accX;
   public int accZ;
   public int accY;
   /**
    * The push this unit gives to what it hits: applyKnockback copies knockSpeed and knockDecay
    * into the target's push velocity and acceleration.
    */
   public int knockSpeed;
   public int knockDecay;
   /**
    * Knockback received from hits, advanced and stopped by applyMotion the same way as velX/accX.
    */
   public int pushVelX;
   public int pushVelY;
   public int pushAccX;
   public int pushAccY;
   /**
    * Identifier from level data, matched against cutscene group members, dialog script ids and
    * queued dialog entries.
    */
   public int unitId;
   public int statusTimer = 0;
   /**
    * Status bits 1 stun, 2 poison and 4 armor break; while 4 is set computeDamage treats this
    * unit's armor as 0.
    */
   public int statusMask = 0;
   /**
    * Current mode number, written last by each per-type state setter; the same number means
    * different things for different types.
    */
   public int state;
   /**
    * Index of the member's current 10-byte keyframe in its cutscene track.
    */
   public int keyframeIndex = 0;
   public int poisonDamage;
   /**
    * This frame's motion of the unit inside applyMotion; unit and tile collision trim these before
    * they are added to x, z and y, so they only hold meaning during that call.
    */
   public static int frameDx;
   public static int frameDz;
   public static int frameDy;
   /**
    * Set when unit or tile collision trimmed this frame's motion; checkArrived and enemy AI treat
    * it as running into a wall, and pickups reuse it as a latch.
    */
   private boolean blocked;
   /**
    * Drawing offsets written by updateShake, also added to floater positions so damage numbers
    * follow the shaking sprite.
    */
   public int shakeX;
   public int shakeY;
   private int shakeTime;
   private int shakeAmount;
   private boolean shakeOnX;
   /**
    * A quest marker's own prompt flag, so a marker the leader is not on does not re-arm another.
    */
   private boolean questPromptShown;
   /**
    * hp is filled to hpMax as the last step of init, after every per-type setup has run.
    */
   public int hp;
   public int hpMax;
   /**
    * Stored as a byte and substituted for Lv in the profile formulas; initLevel caps enemies at
    * 99.
    */
   public byte level;
   public int attack;
   public int armor;
   /**
    * The attacker's accuracy minus the defender's evasion is the hit chance in percent, floored at
    * 25 by rollMiss.
    */
   public int accuracy = 100;
   public int evasion;
   /**
    * Snapshots of the stats taken when applyProfile computes them; this class only writes them.
    */
   public int baseAttack;
   public int baseArmor;
   public int baseHpMax;
   public int baseEvasion;
   public int baseCritical;
   /**
    * Percent chance that a hit deals 3/2 damage, rolled in takeHit with the attacker's
    * getCritical.
    */
   public int critical = 50;
   /**
    * Per-type stat table from Resources.forType; types that get none skip applyProfile, and
    * updateEnemyAi stops early when it is null.
    */
   public Resources profile;
   /**
    * Destination set by moveTowards; arrived is set by moveTowards when already there and by
    * checkArrived when the last step lands or motion is blocked.
    */
   public int targetX;
   public int targetY;
   public boolean arrived;
   public boolean active;
   /**
    * Two slots the leader's update moves to its own position each frame; reset and free empty
    * them.
    */
   public Unit[] subUnits = new Unit[2];
   public Unit lastHit;
   public int subUnitCount;
   public int combatFlags;
   /**
    * Short timers that each type reuses for its own purposes; remove and death clear them.
    */
   public short stateCounter;
   public short skillCounter;
   public short chaseCounter;
   public short restCounter;
   /**
    * Units already struck since hitUnitCount was last cleared: one slot for most units, 52 for the
    * leader.
    */
   public Unit[] hitUnits;
   public int hitUnitCount;
   /**
    * Only bit 2 is used: applyKnockback sets it and clearHitFlags clears it when the unit enters
    * modes 0 to 2.
    */
   public int hitFlags;
   public static final int[] WHITE_PALETTE = new int[]{16777215};
   /**
    * Snap offsets computed by the collide methods just before handleTile, so that handleTile can
    * put the moving edge on the tile boundary.
    */
   public static int ofsX;
   public static int ofsY;
   /**
    * 0 lets handleTile snap motion to ofsX/ofsY; any other value leaves the collide loops to step
    * the motion back pixel by pixel.
    */
   public int tileMode;
   /**
    * The eight directions clockwise from up (up, up-right, right, down-right, down, down-left,
    * left, up-left); dirIndex with ways 8 returns a position in this order.
    */
   public static final int[] DIR_BITS_8WAY = new int[]{1, 9, 8, 10, 2, 6, 4, 5};
   /**
    * The four facings in animation-block order, so dirIndex(FACING_LEFT, base, 4) gives base + 2.
    */
   public static final int[] DIR_BITS = new int[]{FACING_UP, FACING_DOWN, FACING_LEFT, FACING_RIGHT};
   /**
    * Skill id to leader mode: skill 0 starts mode 11, 1 mode 10, 2 mode 9 and 3 mode 12;
    * skillBonus maps those modes back to activeSkills entries 0, 1, 2 and 3, so each skill reads
    * its own bonus.
    */
   public static int[] SKILL_MAP = new int[]{11, 10, 9, 12};
   /**
    * Boss phase, 0 until enrage sets 1.
    */
   public int stage = 0;
   public short waitCounter = 1;
   public short tickCounter = 1;
   /**
    * Position in the equipped weapon's combo table, shared by the leader's attack modes;
    * updatePlayerState resets it on idle and walking frames.
    */
   public static int comboIndex;
   /**
    * AI tuning copied from the profile: frames between attacks, chase speed in pixels per frame
    * and attack reach in 16-pixel tiles; enrage halves the delay and adds 1 to the speed.
    */
   public int attackDelay;
   public int moveSpeedAI;
   public int engageRange;
   /**
    * Leader invulnerability frames; while above 0, updatePlayer keeps combat flag 16 on and counts
    * it down by one per frame.
    */
   public static int invincibleTime;
   /**
    * Set when an enemy is blocked with the leader in sight; the enemy then does not chase until
    * restCounter passes 20.
    */
   public boolean stuck;
   /**
    * Counts the spawns of the current boss pattern; boss D uses it as its live-minion count,
    * lowered when a type-14 minion finishes dying.
    */
   public int summonCount = 0;
   /**
    * Barrage pattern rolled by boss C and passed to spawnPattern.
    */
   public int variant = 0;
   /**
    * What a pickup gives: 0 is gold, and n is GameCanvas.quickSlots[n - 1].
    */
   public int dropId;
   /**
    * 0 patrols back and forth patrolDistance tiles from home along dir, 1 wanders 32 px in random
    * directions; sighting the leader switches an enemy to 1. Together with type it decides
    * shouldCull.
    */
   public int patrolMode;
   public int patrolDistance;
   /**
    * The type-63 speech bubble a script command 5 put over this unit, if any.
    */
   public Unit bubble;
   public boolean skippable;
   /**
    * The units the open choice menu fires, one per option.
    */
   public static Unit[] menuChoices;

   private void setStatusMask(int flag, boolean on) {
      if(on) {
         this.statusMask |= flag;
         return;
      }
      this.statusMask &= ~flag;
   }

   private boolean hasStatus(int flag) {
      return (this.statusMask & flag) != 0;
   }

   /**
    * Parses the level-data record at GameCanvas.entryOffsets[index] in a fixed order: 2 skipped
    * bytes, type, animation index, 4-byte status bits, one skipped byte, a count byte, then x, y
    * and unitId as big-endian 2-byte values, 16 skipped bytes and the params as 2-byte values.
    */
   public final void load(int index) {
      this.index = index;
      byte[] data = GameCanvas.dataBytes;
      int pos = GameCanvas.entryOffsets[index];
      pos += 2;
      this.type = data[pos++];
      // Images are looked up per animation through the shared table, so units of one type share
      // the same Image objects.
      this.anim = GameCanvas.anims[this.type];
      this.images = new Image[this.anim.imageIndexes.length];

      for(int i = 0; i < this.anim.imageIndexes.length; ++i) {
         this.images[i] = GameCanvas.animImages[this.anim.imageIndexes[i]];
      }

      byte animIndex = data[pos++];
      this.statusBits = GameCanvas.readBigEndian(data, pos, 4);
      pos += 4;
      ++pos;
      // The stored count is halved, so a count byte of 8 gives four params.
      int paramCount = data[pos++] >> 1;
      this.x = GameCanvas.readBigEndian(data, pos, 2);
      // homeX/homeY keep the placed position; patrolling enemies walk back and forth around it.
      this.homeX = this.x;
      pos += 2;
      this.y = GameCanvas.readBigEndian(data, pos, 2);
      this.homeY = this.y;
      pos += 2;
      this.unitId = GameCanvas.readBigEndian(data, pos, 2);
      pos += 2;
      pos += 16;
      this.params = new short[paramCount];

      for(int i = 0; i < paramCount; ++i) {
         this.params[i] = (short)GameCanvas.readBigEndian(data, pos, 2);
         pos += 2;
      }

      // Each entry owns four box values in the shared tables, hence the index shifted left by 2:
      // entry 3 starts at position 12.
      System.arraycopy(GameCanvas.entryHitBoxes, index << 2, this.hitBox, 0, 4);
      System.arraycopy(GameCanvas.entryHurtBoxes, index << 2, this.hurtBox, 0, 4);
      this.firedIndex = -1;
      // The placed animation also fixes the starting direction, through dirLookup over the
      // four-entry table.
      super.setAnimation(animIndex, true, true);
      this.dir = dirLookup(animIndex, 4);
      if((this.anim.flags & 2) != 0) {
         this.sideFlags[0] = 0;
         this.sideFlags[1] = 0;
         this.sideFlags[2] = 1;
         this.sideFlags[3] = 1;
      }

   }

   /**
    * Builds a pooled unit with no level record; params and boxes are all -1, so getLinked finds no
    * links and the boxes have no size. initLevel on such a unit reads params[1] = -1, so its level
    * is GameCanvas.mapMode - 1.
    */
   public final Unit spawn(int index, int type, int animIndex) {
      this.active = true;
      this.index = index;
      this.type = type;
      this.anim = GameCanvas.anims[type];
      this.images = new Image[this.anim.imageIndexes.length];

      for(int i = 0; i < this.anim.imageIndexes.length; ++i) {
         this.images[i] = GameCanvas.animImages[this.anim.imageIndexes[i]];
      }

      this.params = new short[]{-1, -1, -1, -1};
      this.hitBox = new short[]{-1, -1, -1, -1};
      this.hurtBox = new short[]{-1, -1, -1, -1};
      this.firedIndex = -1;
      super.setAnimation(animIndex, true, true);
      if((this.anim.flags & 2) != 0) {
         this.sideFlags[0] = 0;
         this.sideFlags[1] = 0;
         this.sideFlags[2] = 1;
         this.sideFlags[3] = 1;
      }

      return this;
   }

   /**
    * Returns a unit to a blank pool state; the loop uses hitBox.length because all five cleared
    * arrays have four entries.
    */
   public final void reset() {
      this.target = null;

      for(int i = 0; i < this.hitBox.length; ++i) {
         this.hitBox[i] = 0;
         this.hurtBox[i] = 0;
         this.worldHitBox[i] = 0;
         this.sideFlags[i] = 0;
         this.sideFlagsAlt[i] = 0;
      }

      this.index = 0;
      this.type = 0;
      this.accX = 0;
      this.accZ = 0;
      this.accY = 0;
      this.keyframeIndex = 0;
      this.facing = 0;
      this.statusBits = 0;
      this.depthOffset = 1;
      this.params = null;
      this.firedIndex = 0;
      this.animDone = false;
      this.resetFrame();
      this.anim = null;
      this.images = null;
      this.alive = true;
      this.paused = false;
      // Clearing bit 1 unmirrors the unit so the next owner of this slot starts facing the default
      // way.
      this.setState(1, false);
      this.x = 0;
      this.y = 0;
      this.z = 0;
      this.moveX = 0;
      this.moveY = 0;
      this.moveZ = 0;
      this.subUnitCount = 0;
      // A stale prompt flag would stop a reused quest marker from prompting on its first overlap.
      this.questPromptShown = false;

      for(int i = 0; i < this.subUnits.length; ++i) {
         this.subUnits[i] = null;
      }

      this.lastHit = null;
      this.hidden = false;
      this.active = false;
   }

   public final boolean hasState(int flag) {
      return (this.statusBits & flag) != 0;
   }

   /**
    * Multi-bit values such as 84 or 24 set or clear all their bits in one call.
    */
   public final void setState(int flag, boolean on) {
      if(on) {
         this.statusBits |= flag;
         return;
      }
      this.statusBits &= ~flag;
   }

   /**
    * While the leader has status bit 4 set, activation does nothing and the trigger stays as it
    * was.
    */
   private void activateTrigger() {
      if(leader.hasState(4)) {
         return;
      }
      this.updateTrigger();
   }

   /**
    * Behaviour depends on this trigger's own animation index. The other party is the slot-0 unit,
    * or the leader when slot 0 is empty. The slot-1 unit fires only while dormant (state 8), and
    * firedIndex records the firing so it happens once; state 32 re-arms the trigger.
    */
   private void updateTrigger() {
      switch(this.getAnimation()) {
      // Animation 0 fires on contact: the box test uses the other party's bounds mirrored by this
      // trigger's own bit 1.
      case 0: {
         Sprite other;
         if((other = this.getLinked(0)) == null) {
            other = leader;
         }

         if(this.firedIndex == -1) {
            Unit linked;
            if(this.overlaps(this.getHitBoxWorld(), other.getBounds(this.hasState(1))) && (linked = this.getLinked(1)).hasState(8) && this.firedIndex == -1) {
               linked.activate();
               this.firedIndex = linked.index;
               return;
            }
            break;
         }

         // Once fired, only a trigger with bit 32 re-arms, and only after the other party has left
         // its box, so standing still inside it cannot fire it twice.
         if(this.hasState(32) && !this.overlaps(this.getHitBoxWorld(), other.getBounds(this.hasState(1)))) {
            this.firedIndex = -1;
            return;
         }
         break;
      }
      case 1: {
         Unit other;
         if((other = this.getLinked(0)) == null) {
            other = leader;
         }

         // Animation 1 needs overlap plus a press of key mask 144; resetKeys consumes that press
         // so it does not also reach the leader's input this frame.
         if(this.overlaps(this.getHitBoxWorld(), other.getBounds(this.hasState(1))) && GameCanvas.isPressed(144)) {
            Unit linked;
            if((linked = this.getLinked(1)).hasState(8) && this.firedIndex == -1) {
               linked.activate();
               this.firedIndex = linked.index;
               GameCanvas.resetKeys();
            } else if(this.hasState(32)) {
               this.firedIndex = -1;
            }

            // After any interaction press the other party is put back in its idle mode, which
            // stops a walking leader.
            other.goIdle();
            return;
         }
         break;
      }
      case 2: {
         // firedIndex is set to -1 right after, so this test passes on every run; going dormant
         // through state 8 is what limits it to one firing per activation.
         if(this.firedIndex != this.getAnimation()) {
            this.setState(8, true);
            this.getLinked(1).activate();
            this.firedIndex = -1;
            return;
         }
         break;
      }
      case 3: {
         Unit other;
         if((other = this.getLinked(0)) != null) {
            if(this.firedIndex != this.getAnimation()) {
               Unit linked;
               // Fires when the slot-0 unit's statusBits bit numbered params[3] is set: params[3]
               // of 3 tests mask 8, the dormant bit. The fired value is the trigger's animation,
               // 3.
               if((other.statusBits & 1 << this.params[3]) != 0 && (linked = this.getLinked(1)) != null) {
                  linked.activate();
                  this.firedIndex = this.getAnimation();
                  return;
               }
               break;
            }

            if(this.hasState(32)) {
               this.firedIndex = -1;
            }
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Wakes this unit so its update drives the cutscene, then picks the group whose members include
    * this unitId; if none matches, cutsceneGroup keeps its previous value.
    */
   private void startCutscene() {
      this.setState(8, false);
      GameCanvas.cutsceneActive = true;
      GameCanvas.cutscenePaused = false;
      GameCanvas.cutsceneSkipping = false;
      GameCanvas.cutsceneStep = 0;

      for(int g = 0; g < GameCanvas.groupCount; ++g) {
         for(int i = 0; i < GameCanvas.groupSizes[g]; ++i) {
            if(GameCanvas.groupMemberIds[g][i] == this.unitId && GameCanvas.cutsceneGroup != g) {
               GameCanvas.cutsceneGroup = g;
            }

            // Every member of every group, not only the chosen one, gets keyframeIndex 0 and zero
            // motion, so no member resumes a half-played track.
            this.accZ = 0;
            this.moveZ = 0;
            this.moveY = 0;
            this.moveX = 0;
            Unit member;
            (member = GameCanvas.findObjectById(GameCanvas.groupMemberIds[g][i])).keyframeIndex = 0;
            member.accZ = 0;
            member.moveZ = 0;
            member.moveY = 0;
            member.moveX = 0;
         }
      }

      Unit linked;
      if((linked = this.getLinked(0)) != null) {
         // The camera follows the slot-0 link from the start, when there is one.
         GameCanvas.followSprite(linked, true);
      }

   }

   private void updateCutscene() {
      if(GameCanvas.cutscenePaused) {
         return;
      }

      // Skipping plays every remaining step in one frame, so members land on their final
      // keyframes, then the camera snaps to this unit.
      if(GameCanvas.cutsceneSkipping) {
         while(GameCanvas.cutsceneStep < GameCanvas.groupLengths[GameCanvas.cutsceneGroup]) {
            this.applyPathFrame(GameCanvas.cutsceneStep);
            ++GameCanvas.cutsceneStep;
         }

         GameCanvas.followSprite(this, true);
      } else {
         this.applyPathFrame(GameCanvas.cutsceneStep);
         ++GameCanvas.cutsceneStep;
      }

      // At the end the unit goes dormant again, the cutscene flags clear so other units update,
      // and the slot-1 link is woken.
      if(GameCanvas.cutsceneStep >= GameCanvas.groupLengths[GameCanvas.cutsceneGroup]) {
         this.setState(8, true);
         GameCanvas.cutsceneActive = false;
         GameCanvas.cutsceneSkipping = false;
         this.moveY = 0;
         this.moveX = 0;
         Unit linked;
         if((linked = this.getLinked(1)) != null) {
            linked.activate();
            this.setState(8, true);
         }
      }

      // A press of key mask 64 sets skipping, which takes effect on the next frame's update.
      if(GameCanvas.isPressed(64)) {
         GameCanvas.cutsceneSkipping = true;
      }

   }

   /**
    * Runs on the type-94 unit, which stays 50 px above its owner. Poison deals owner.poisonDamage
    * every 20 frames; stun zeroes all owner motion each frame. The effect ends after 100 frames
    * (60 for stun), when the owner's hp is gone, or when the mask is cleared elsewhere. Ending
    * clears the whole mask.
    */
   private void updateStatusEffect() {
      this.x = this.owner.x;
      this.y = this.owner.y - 50;
      ++this.statusTimer;
      if(this.owner.hasStatus(2) && this.statusTimer % 20 == 0) {
         this.owner.hp -= this.owner.poisonDamage;
         if(this.owner.hp <= 0) {
            this.owner.die();
         }

         GameCanvas.addFloater(this.owner.poisonDamage, this.owner.x + this.shakeX, this.owner.z + this.owner.y + this.shakeY - 15, 0);
      }

      int limit = 100;
      if(this.owner.hasStatus(1)) {
         limit = 60;
         this.owner.moveX = 0;
         this.owner.moveZ = 0;
         this.owner.moveY = 0;
         this.owner.accX = 0;
         this.owner.accY = 0;
         this.owner.accZ = 0;
      }

      if(this.owner.statusMask == 0 || this.statusTimer > limit || this.owner.hp <= 0) {
         this.statusTimer = 0;
         this.owner.statusMask = 0;
         this.remove();
      }

   }

   /**
    * Plays one step of the current cutscene group. Each member's track holds 10-byte keyframes:
    * the step number at offset 0, the animation at 2, x at 5, y at 7, and a flag byte at 9 (bit
    * value 1 mirrors, 2 sets state 16). keyframeIndex is the member's current keyframe and must start
    * at 0, which startCutscene ensures.
    */
   private void applyPathFrame(int step) {
      for(int i = 0; i < GameCanvas.groupSizes[GameCanvas.cutsceneGroup]; ++i) {
         Unit member;
         if((member = GameCanvas.getObjectById(GameCanvas.groupMemberIds[GameCanvas.cutsceneGroup][i])) != null) {
            // canUpdate returns before ticking any unit other than type 0 while a cutscene runs,
            // so each member's animation is ticked here instead.
            member.tick();
            byte[] track;
            // A track of 50 bytes holds five keyframes.
            int keyCount = (track = GameCanvas.groupTracks[GameCanvas.cutsceneGroup][i]).length / 10;

            // Moves keyframeIndex past keyframes whose successor's step has been reached. A keyframe
            // starting exactly at this step is applied directly; before its first keyframe a
            // member waits; otherwise it is moved along towards the next keyframe.
            while(true) {
               int pos = member.keyframeIndex * 10;
               if(step == GameCanvas.readShort(track, pos + 0)) {
                  byte flags = GameCanvas.readByte(track, pos + 9);
                  member.setState(1, (flags & 1) != 0);
                  member.setState(16, (flags & 2) != 0);
                  member.setAnimation(GameCanvas.readShort(track, pos + 2), true, true);
                  member.x = GameCanvas.readShort(track, pos + 5);
                  member.y = GameCanvas.readShort(track, pos + 7);
                  // At step 0 the camera snaps to this unit when it is in its own group.
                  if(member == this && step == 0) {
                     GameCanvas.followSprite(member, true);
                  }
               } else if(step <= GameCanvas.readShort(track, track.length - 10 + 0)
                     && (step <= GameCanvas.readShort(track, pos + 0) || step >= GameCanvas.readShort(track, pos + 0 + 10))) {
                  if(step < GameCanvas.readShort(track, pos + 0)) {
                     break;
                  }
                  ++member.keyframeIndex;
                  continue;
               }

               // interpolate towards the next keyframe
               if(member.keyframeIndex < keyCount - 1) {
                  short nextX = GameCanvas.readShort(track, pos + 5 + 10);
                  short nextY = GameCanvas.readShort(track, pos + 7 + 10);
                  // Integer steps per frame: keyframes at steps 0 and 10 with x going from 100 to
                  // 150 give stepX 5, while x going from 100 to 103 gives stepX 0 and the member
                  // stays put until the next keyframe sets x.
                  int span = GameCanvas.readShort(track, pos + 0 + 10) - GameCanvas.readShort(track, pos + 0);
                  short curX = GameCanvas.readShort(track, pos + 5);
                  short curY = GameCanvas.readShort(track, pos + 7);
                  int stepX = (nextX - curX) / span;
                  int stepY = (nextY - curY) / span;
                  member.x += stepX;
                  member.y += stepY;
                  // This unit's own per-step motion is also stored in moveX/moveY, while other
                  // members are moved without it.
                  if(member == this) {
                     this.moveX = stepX;
                     this.moveY = stepY;
                  }
               }
               break;
            }
         }
      }

   }

   /**
    * Only one dialog runs at a time; a second speaker is queued by unitId. The speaker is woken
    * (state 8 cleared) so that its own update drives updateDialog.
    */
   private void startDialog() {
      if(GameCanvas.dialogOpen) {
         GameCanvas.dialogQueue.addElement(new int[]{this.unitId});
         return;
      }

      GameCanvas.focusSprite = this;
      this.setState(8, false);
      GameCanvas.dialogOpen = true;
      // commandIndex 0 makes the started script run from its first command.
      GameCanvas.commandIndex = 0;

      // scriptIndex keeps its previous value when no dialogIds entry matches this unitId, and
      // startScript is then called with that value if it is not negative.
      for(int i = 0; i < GameCanvas.dialogIds.length; ++i) {
         if(GameCanvas.dialogIds[i] == this.unitId) {
            GameCanvas.scriptIndex = i;
            break;
         }
      }

      if(GameCanvas.scriptIndex >= 0) {
         GameCanvas.startScript(GameCanvas.scriptIndex, this.unitId);
      }

   }

   /**
    * Once the dialog ends, the next queued speaker starts. This unit then fires its slot-0 link
    * (unless that is the leader), resets firedIndex and goes dormant again.
    */
   private void updateDialog() {
      // runScript advances the open script; dialogOpen turns false once it ends, and only then
      // does the rest run.
      GameCanvas.runScript();
      if(!GameCanvas.dialogOpen) {
         if(!GameCanvas.dialogQueue.isEmpty()) {
            int[] ids = (int[])GameCanvas.dialogQueue.elementAt(0);
            GameCanvas.dialogQueue.removeElementAt(0);
            Unit speaker;
            // The next queued speaker is woken and given focus before this unit goes dormant, so
            // the dialogs run back to back.
            GameCanvas.focusSprite = speaker = GameCanvas.getObjectById(ids[0]);
            speaker.setState(8, false);
            GameCanvas.dialogOpen = true;
            GameCanvas.commandIndex = 0;

            for(int i = 0; i < GameCanvas.dialogIds.length; ++i) {
               if(GameCanvas.dialogIds[i] == ids[0]) {
                  GameCanvas.scriptIndex = i;
                  break;
               }
            }

            if(GameCanvas.scriptIndex >= 0) {
               GameCanvas.startScript(GameCanvas.scriptIndex, ids[0]);
            }
         }

         Unit other;
         if((other = this.getLinked(0)) == null) {
            other = leader;
         }

         // A link to the leader, or no link at all, fires nothing; any other slot-0 unit is woken.
         if(other != leader) {
            other.activate();
         }

         this.firedIndex = -1;
         this.setState(8, true);
      }

   }

   /**
    * The short casts keep the box in 16-bit range; the result lives in worldHitBox and is
    * overwritten by the next call.
    */
   private short[] getHitBoxWorld() {
      this.worldHitBox[0] = (short)(this.hitBox[0] + this.x);
      this.worldHitBox[1] = (short)(this.hitBox[1] + this.y);
      this.worldHitBox[2] = (short)(this.hitBox[2] + this.x);
      this.worldHitBox[3] = (short)(this.hitBox[3] + this.y);
      return this.worldHitBox;
   }

   private short[] getHurtBoxWorld() {
      this.worldHurtBox[0] = (short)(this.hurtBox[0] + this.x);
      this.worldHurtBox[1] = (short)(this.hurtBox[1] + this.y);
      this.worldHurtBox[2] = (short)(this.hurtBox[2] + this.x);
      this.worldHurtBox[3] = (short)(this.hurtBox[3] + this.y);
      return this.worldHurtBox;
   }

   /**
    * Used as a margin for the off-screen tests; a unit made by spawn, with all box entries -1, has
    * width 0.
    */
   private int boxWidth() {
      return Math.abs(this.hitBox[2] - this.hitBox[0]);
   }

   private int boxHeight() {
      return Math.abs(this.hitBox[3] - this.hitBox[1]);
   }

   private boolean overlaps(short[] a, short[] b) {
      return this.rectsOverlap(a[0], a[1], a[2], a[3], b[0], b[1], b[2], b[3]);
   }

   /**
    * Layer 2 of the map holds the collision tiles; values 0 and 1 are solid for isBlocked and
    * handleTile.
    */
   public static int collisionTileAt(int x, int y) {
      return GameCanvas.getTile(x, y, 2, false, false);
   }

   /**
    * Sets an animation and, when it really changes or is restarted, applies that animation's row
    * of the action table. In wide maps, facing down picks the next animation (action 4 becomes 5)
    * and a unit with facing 0 gets no action motion.
    */
   public final void setAction(int action, boolean restart) {
      if(GameCanvas.wideMap) {
         if((this.facing & FACING_DOWN) != 0) {
            action |= 1;
         }

         super.setAnimation(action, restart, true);
         if(!restart && this.getAnimation() == action || this.facing == 0) {
            return;
         }
      } else {
         // A type-9 unit in animation 4 swaps the requested action for 6 when facing left or 7
         // when facing right.
         if(this.type == 9 && this.getAnimation() == 4) {
            if((this.facing & FACING_LEFT) != 0) {
               action = 6;
            } else if((this.facing & FACING_RIGHT) != 0) {
               action = 7;
            }
         }

         super.setAnimation(action, restart, true);
         if(!restart && this.getAnimation() == action) {
            return;
         }
      }

      this.applyActionMotion();
   }

   /**
    * Each animation owns 5 bytes in actionTable: a flag byte, then moveX, moveY, moveZ and accZ;
    * flag bits 1, 2, 4 and 8 choose which of them apply. Animation 3 reads bytes 15 to 19.
    */
   private void applyActionMotion() {
      byte[] actions = this.anim.actionTable;
      int pos = this.getAnimation() * 5;
      byte flags;
      if(((flags = actions[0 + pos]) & 1) != 0) {
         this.moveX = actions[1 + pos];
         // A mirrored unit (state bit 1) moves the other way on X.
         if(this.hasState(1)) {
            this.moveX = -this.moveX;
         }
      }

      if((flags & 2) != 0) {
         this.moveY = actions[2 + pos];
      }

      if((flags & 4) != 0) {
         this.moveZ = actions[3 + pos];
      }

      if((flags & 8) != 0) {
         this.accZ = actions[4 + pos];
      }

      // In non-wide maps a unit facing up reuses the downward rows with moveY and accZ negated.
      if(!GameCanvas.wideMap && (this.facing & FACING_UP) != 0) {
         if((flags & 2) != 0) {
            this.moveY = -this.moveY;
         }

         if((flags & 8) != 0) {
            this.accZ = -this.accZ;
         }
      }

   }

   /**
    * Turns a params slot into a unit by indexing GameCanvas.allSprites; a negative slot value, a
    * missing params array or a slot past its end gives null.
    */
   private Unit getLinked(int slot) {
      if(this.params != null && slot < this.params.length) {
         short id;
         if((id = this.params[slot]) >= 0) {
            return GameCanvas.allSprites[id];
         }

         return null;
      }
      return null;
   }

   /**
    * Three motion layers add up each frame: moveX/moveY from actions and AI, push from knockback
    * and dash velocity. Each decaying layer is read before its acceleration is added, so
    * knockSpeed 6 with decay 1 moves 6, 5, 4, 3, 2 and 1 px, 21 px in all.
    */
   private void applyMotion() {
      frameDx = this.moveX + this.pushVelX + this.velX;
      frameDz = this.moveZ;
      frameDy = this.moveY + this.pushVelY + this.velY;
      this.pushVelX += this.pushAccX;
      this.pushVelY += this.pushAccY;
      this.velX += this.accX;
      this.velZ += this.accZ;
      this.velY += this.accY;
      // A velocity that has reached the acceleration's sign has finished slowing down, so both are
      // cleared rather than letting it reverse.
      if(this.velX > 0 && this.accX > 0 || this.velX < 0 && this.accX < 0) {
         this.velX = 0;
         this.accX = 0;
      }

      if(this.velZ > 0 && this.accZ > 0 || this.velZ < 0 && this.accZ < 0) {
         this.velZ = 0;
         this.accZ = 0;
      }

      if(this.velY > 0 && this.accY > 0 || this.velY < 0 && this.accY < 0) {
         this.velY = 0;
         this.accY = 0;
      }

      if(this.pushAccX > 0 && this.pushVelX > 0 || this.pushVelX < 0 && this.pushAccX < 0) {
         this.pushAccX = 0;
         this.pushVelX = 0;
      }

      if(this.pushAccY > 0 && this.pushVelY > 0 || this.pushVelY < 0 && this.pushAccY < 0) {
         this.pushAccY = 0;
         this.pushVelY = 0;
      }

      // blocked is recomputed every frame, so it only tells about this frame's motion.
      this.blocked = false;
      // Animations with flag 32 collide with tiles, in the order left, down, right, up; each check
      // only acts when frameDx or frameDy points its way.
      if(this.hasAnimFlag(32)) {
         this.collideLeft();
         this.collideDown();
         this.collideRight();
         this.collideUp();
      }

      // Unit collision skips dormant movers, anything with animation flag 16 and type-67 bullets,
      // and does not stop the leader against flag-4 units without flag 2, nor such units against
      // the leader.
      for(int i = 0; i < GameCanvas.activeCount; ++i) {
         Unit other;
         if((other = GameCanvas.allSprites[i]) != this && other.index > -1 && !this.hasState(8) && !this.hasAnimFlag(16) && !other.hasAnimFlag(16) && other.type != 67
               && (this != leader || !other.hasAnimFlag(4) || other.hasAnimFlag(2)) && (!this.hasAnimFlag(4) || this.hasAnimFlag(2) || other != leader)) {
            // Both boxes are taken with this unit's mirror bit, and each pass may shorten
            // frameDx/frameDy further.
            this.resolveCollision(this.getBounds(this.hasState(1)), other.getBounds(this.hasState(1)));
         }
      }

      this.x += frameDx;
      this.z += frameDz;
      this.y += frameDy;
      // A velocity with no acceleration lasts a single frame: setKnock(3, 0) on a hit pushes the
      // target 3 px once.
      if(this.accX == 0) {
         this.velX = 0;
      }

      if(this.accY == 0) {
         this.velY = 0;
      }

      if(this.pushAccY == 0) {
         this.pushVelY = 0;
      }

      if(this.pushAccX == 0) {
         this.pushVelX = 0;
      }

   }

   /**
    * Shortens this frame's motion so box a stops flush against box b. With a's right edge at 100,
    * b's left edge at 104 and frameDx 6, the moved box overlaps and frameDx becomes 4. When the
    * boxes already overlap, the else branches set a value that backs a out of b.
    */
   private void resolveCollision(short[] a, short[] b) {
      if(frameDx > 0) {
         if(a[2] <= b[0]) {
            if(this.rectsOverlap(a[0] + frameDx, a[1], a[2] + frameDx, a[3], b[0], b[1], b[2] + frameDx, b[3])) {
               frameDx = b[0] - a[2];
               this.blocked = true;
            }
         } else if(this.rectsOverlap(a[0] + frameDx, a[1], a[2] + frameDx, a[3], b[0], b[1], b[2], b[3])) {
            frameDx = b[0] - a[2];
            this.blocked = true;
         }
      }

      if(frameDx < 0) {
         if(a[0] >= b[2]) {
            if(this.rectsOverlap(a[0] + frameDx, a[1], a[2] + frameDx, a[3], b[0] + frameDx, b[1], b[2], b[3])) {
               frameDx = b[2] - a[0];
               this.blocked = true;
            }
         } else if(this.rectsOverlap(a[0] + frameDx, a[1], a[2] + frameDx, a[3], b[0], b[1], b[2], b[3])) {
            frameDx = b[2] - a[0];
            this.blocked = true;
         }
      }

      if(frameDy > 0) {
         if(a[3] <= b[1]) {
            if(this.rectsOverlap(a[0], a[1] + frameDy, a[2], a[3] + frameDy, b[0], b[1], b[2], b[3] + frameDy)) {
               frameDy = b[1] - a[3];
               this.blocked = true;
            }
         } else if(this.rectsOverlap(a[0], a[1] + frameDy, a[2], a[3] + frameDy, b[0], b[1], b[2], b[3])) {
            frameDy = b[1] - a[3];
            this.blocked = true;
         }
      }

      if(frameDy < 0) {
         if(a[1] >= b[3]) {
            // Only the upward case returns at once after a hit, with both axes of motion applied
            // in its test.
            if(this.rectsOverlap(a[0] + frameDx, a[1] + frameDy, a[2] + frameDx, a[3] + frameDy, b[0], b[1] + frameDy, b[2], b[3])) {
               frameDy = b[3] - a[1];
               this.blocked = true;
               return;
            }
         } else if(this.rectsOverlap(a[0], a[1] + frameDy, a[2], a[3] + frameDy, b[0], b[1], b[2], b[3])) {
            frameDy = b[3] - a[1];
            this.blocked = true;
         }
      }

   }

   /**
    * Per-type setup after load, spawn or spawnEffect has filled the unit. Stats come last:
    * applyProfile evaluates the formulas with the level that the per-type code has just set.
    */
   public final void init() {
      this.hitUnitCount = 0;
      this.initFacing();
      this.tileMode = 0;
      this.hitUnits = new Unit[1];
      this.level = 1;
      switch(this.type) {
      // The leader registers itself and takes its spawn position and facing from GameCanvas unless
      // they are -1, its level from displayLevel and a 52-entry hit list; combat flags 1 and 2 let
      // it push and be pushed.
      case 4:
         leader = this;
         invincibleTime = 0;
         this.profile = Resources.forType(this.type);
         if(GameCanvas.spawnX != -1) {
            this.x = GameCanvas.spawnX;
            this.y = GameCanvas.spawnY;
         }

         if(GameCanvas.spawnFacing != -1) {
            this.setFacingIndex(GameCanvas.spawnFacing);
         }

         this.setMode(1);
         this.level = (byte)GameCanvas.displayLevel;
         comboIndex = 0;
         this.hitUnits = null;
         this.hitUnits = new Unit[52];
         this.setCombatFlag(3, true);
         break;
      case 5:
         this.initEffect();
         break;
      case 7:
         this.profile = Resources.forType(this.type);
         this.initLevel();
         this.initPatrol();
         break;
      case 8:
         this.profile = Resources.forType(this.type);
         this.initLevel();
         this.initShooter();
         break;
      case 9:
         this.profile = Resources.forType(this.type);
         this.initArcher();
         this.initLevel();
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 15:
         this.profile = Resources.forType(this.type);
         this.initLevel();
         this.initBoss();
         break;
      // Level is set after the hurt box copy because applyProfile below needs it.
      case 14:
         this.profile = Resources.forType(this.type);
         this.initMinion();
         // A summoned minion uses its owner's hurt box, the box it is hit on; spawnEffect sets
         // owner before init for this.
         if(this.owner != null) {
            for(int i = 0; i < this.hurtBox.length; ++i) {
               this.hurtBox[i] = this.owner.hurtBox[i];
            }
         }

         this.initLevel();
         break;
      case 16:
         this.profile = Resources.forType(this.type);
         this.initLevel();
         this.initTurret();
         break;
      case 17:
         this.profile = Resources.forType(this.type);
         this.initCannon();
         break;
      case 26:
      case 29:
         // These types only get a depthOffset; the value is also set for pickups' bullets in
         // fireBullet.
         this.depthOffset = 200;
         break;
      case 63:
         this.depthOffset = 500;
         break;
      case 64:
         this.initPickup();
         break;
      case 67:
         this.initLevel();
         this.initBullet();
         break;
      case 68:
         // Parked off the map at -99, -99 until fireShot places it.
         this.x = -99;
         this.y = -99;
         break;
      case 72:
         this.depthOffset = 50;
         this.initRiser();
         break;
      case 73:
         this.depthOffset = 50;
         this.initFloater();
         break;
      case 89:
         this.depthOffset = 200;
         break;
      case 92:
      case 94:
      case 95:
      case 99:
         this.depthOffset = 80;
         break;
      default:
         break;
      }

      // hp ends equal to hpMax, so the 100 that initArcher and initShooter write into hp is
      // replaced here.
      if(this.profile != null) {
         this.applyProfile();
      }

      this.hp = this.hpMax;
   }

   /**
    * Puts the leader back at full hp with level 1; its stats are not recomputed by this call.
    */
   public static void restoreLeader() {
      leader.hp = leader.hpMax;
      leader.level = 1;
   }

   /**
    * Bosses start pushable (combat flag 2).
    */
   private void initBoss() {
      this.setCombatFlag(2, true);
   }

   /**
    * Wakes the unit by clearing bits 4, 8, 16 and 64; script types 0 to 3 then start their
    * cutscene, dialog, trigger or menu, and other types only wake.
    */
   public final void activate() {
      this.setState(92, false);
      switch(this.type) {
      case 0:
         this.startCutscene();
         return;
      case 1:
         this.startDialog();
         return;
      case 2:
         this.activateTrigger();
         return;
      case 3:
         this.openMenu();
         break;
      default:
         break;
      }
   }

   /**
    * Order matters here. Bits 16 or 64 (mask 80) stop both tick and update. A unit with only bit 8
    * still ticks its animation (unless bit 128 is set) but skips update(). remove() sets 84
    * (4|16|64) and hide() sets 24 (8|16), so both stop ticking. activate() clears 92 (4|8|16|64) to
    * wake a unit again.
    */
   public final boolean canUpdate() {
      if(GameCanvas.unitsFrozen) {
         return false;
      }
      if(GameCanvas.cutsceneActive && this.type != 0) {
         return false;
      }
      if(this.hasState(80)) {
         return false;
      }
      if(!this.hasState(128)) {
         this.tick();
      }
      if(this.hasState(8)) {
         return false;
      }
      return true;
   }

   /**
    * Each type's logic runs after applyMotion, so AI sees this frame's position and blocked flag;
    * checkAttacks follows the AI so attacks use the mode chosen this frame.
    */
   public final void update() {
      switch(this.type) {
      case 0:
         this.updateCutscene();
         return;
      case 1:
         this.updateDialog();
         return;
      case 2:
         this.updateTrigger();
         return;
      case 3:
         this.updateMenu();
         return;
      case 4:
         this.applyMotion();
         this.updatePlayer();
         this.updateShake();
         return;
      case 5:
         this.updateEffect();
         return;
      case 7:
      case 9:
      case 14:
         this.applyMotion();
         this.updateEnemy();
         this.checkAttacks();
         this.updateShake();
         return;
      case 8:
         this.applyMotion();
         this.checkAttacks();
         this.updateShooter();
         this.updateShake();
         return;
      case 10:
         this.applyMotion();
         this.updateBossA();
         this.checkAttacks();
         this.updateShake();
         return;
      case 11:
         this.applyMotion();
         this.updateBossB();
         this.checkAttacks();
         this.updateShake();
         return;
      case 12:
         this.applyMotion();
         this.updateBossC();
         this.checkAttacks();
         this.updateShake();
         return;
      case 13:
         this.applyMotion();
         this.updateBossD();
         this.checkAttacks();
         this.updateShake();
         return;
      case 15:
         this.applyMotion();
         this.updateBossE();
         this.checkAttacks();
         this.updateShake();
         return;
      case 16:
         this.updateTurret();
         this.updateShake();
         return;
      case 17:
         this.updateCannon();
         return;
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
         this.applyMotion();
         this.updateProjectile();
         this.checkAttacks();
         this.updateShake();
         return;
      case 26:
         this.applyMotion();
         this.updateFalling();
         this.checkAttacks();
         this.updateShake();
         return;
      case 29:
         // Types 29, 63, 92 and 93 live for one play of their animation and then remove
         // themselves.
         if(this.animDone) {
            this.remove();
            return;
         }
         break;
      case 30:
         this.applyMotion();
         this.updateSwipe();
         return;
      case 63:
         if(this.animDone) {
            this.remove();
            // A finished speech bubble also ends speechActive when GameCanvas.bubbleOnly is set.
            if(GameCanvas.bubbleOnly) {
               GameCanvas.speechActive = false;
               return;
            }
         }
         break;
      case 64:
         this.updatePickup();
         this.checkAttacks();
         this.updateShake();
         return;
      case 67:
         this.applyMotion();
         this.updateBullet();
         this.checkAttacks();
         this.updateShake();
         return;
      case 68:
         this.applyMotion();
         this.updateShot();
         this.checkAttacks();
         return;
      case 72:
         this.applyMotion();
         this.updateRiser();
         return;
      case 73:
         this.applyMotion();
         this.updateFloater();
         return;
      case 89:
         this.applyMotion();
         this.updateCharge();
         this.checkAttacks();
         return;
      case 92:
      case 93:
         // Types 92 and 93 follow their owner until their animation ends.
         this.x = this.owner.x;
         this.y = this.owner.y;
         if(this.animDone) {
            this.remove();
            return;
         }
         break;
      case 94:
         this.updateStatusEffect();
         return;
      case 95:
         this.updateAura();
         this.updateShake();
         return;
      case 96:
         // Types 96 to 98 are quest markers for quick slots 9, 11 and 12.
         this.updateQuestTrigger(9);
         return;
      case 97:
         this.updateQuestTrigger(11);
         return;
      case 98:
         this.updateQuestTrigger(12);
         break;
      case 99:
         this.updateWarning();
         return;
      default:
         break;
      }
   }

   /**
    * Removes the marker once its quick-slot item is in activeSprites. On the first overlap with
    * the leader it sets the item's state to 3 and asks GameCanvas.tryPurchase, mapping slot 9 to
    * 9, 11 to 10 and 12 to 11; the prompt only comes back after the leader steps off.
    */
   private void updateQuestTrigger(int itemIndex) {
      Item item = GameCanvas.quickSlots[itemIndex];
      if(GameCanvas.activeSprites.contains(item)) {
         this.remove();
         return;
      }

      if(this.overlaps(this.getBounds(this.hasState(1)), leader.getBounds(this.hasState(1)))) {
         if(!this.questPromptShown) {
            this.questPromptShown = true;
            item.state = 3;
            if(itemIndex == 9) {
               GameCanvas.tryPurchase(9);
               return;
            }
            if(itemIndex == 11) {
               GameCanvas.tryPurchase(10);
               return;
            }
            if(itemIndex == 12) {
               GameCanvas.tryPurchase(11);
               return;
            }
         }
      } else {
         this.questPromptShown = false;
      }
   }

   /**
    * Runs shakeTime frames and alternates the sign each frame: amount 3 gives -3, 3, -3 and so on
    * on the chosen axis.
    */
   private void updateShake() {
      if(this.shakeTime-- > 0) {
         if(this.shakeOnX) {
            this.shakeX = GameCanvas.frameCount % 2 == 0 ? -this.shakeAmount : this.shakeAmount;
            return;
         }
         this.shakeY = GameCanvas.frameCount % 2 == 0 ? -this.shakeAmount : this.shakeAmount;
         return;
      }
      this.shakeX = 0;
   }

   /**
    * Units with bit 16 or 64 are not drawn; z is added to y so a negative z lifts the sprite on
    * screen, and type 73 draws nothing here.
    */
   public final void paint(Graphics graphics) {
      if(!this.hasState(80)) {
         int screenX = this.x - GameCanvas.getViewX() + this.shakeX;
         int screenY = this.z + this.y - GameCanvas.getViewY() + this.shakeY;
         switch(this.type) {
         case 73:
            break;
         default:
            this.draw(graphics, screenX, screenY, this.hasState(1), this.hasState(2));
            break;
         }

         switch(this.type) {
         case 7:
         case 8:
         case 9:
         case 14:
            if(this.hp <= 0) {
               return;
            }
            // Normal enemies get a 20 px bar whose fill is 20 * hp / hpMax: hp 30 of 120 fills 5
            // px, in a second colour below half hp.
            if(this.hp < this.hpMax / 2) {
               graphics.setColor(11141120);
            } else {
               graphics.setColor(11184640);
            }
            graphics.fillRect(screenX - 10, screenY, 20 * this.hp / this.hpMax, 3);
            graphics.setColor(0);
            graphics.drawRect(screenX - 10, screenY, 20, 3);
            return;
         case 10:
         case 11:
         case 12:
         case 13:
         case 15:
            // Each boss registers itself as GameCanvas.bossUnit every time it is painted.
            GameCanvas.bossUnit = this;
            break;
         default:
            break;
         }
      }
   }

   /**
    * A unit without an animation reports no flags, so reset and freed units drop out of the
    * collision and attack tests.
    */
   public final boolean hasAnimFlag(int flag) {
      if(this.anim == null) {
         return false;
      }
      return (this.anim.flags & flag) != 0;
   }

   /**
    * The formula stats depend on level, so initLevel or the leader's level must be set before this
    * runs.
    */
   public final void applyProfile() {
      this.computeHpMax();
      this.computeAttack();
      this.computeArmor();
      this.critical = this.profile.critical;
      this.accuracy = this.profile.accuracy;
      this.evasion = this.profile.evasion;
      this.baseEvasion = this.evasion;
      this.baseCritical = this.critical;
      this.moveSpeedAI = this.profile.chaseSpeed;
      this.engageRange = this.profile.attackRange;
      this.attackDelay = this.profile.attackDelay;
   }

   /**
    * The level is turned into text and given to Util.replace together with the token Lv and the
    * profile's hpFormula, and the resulting string is evaluated by Formula.evaluate; attack, armor
    * and experience follow the same path with their own formulas.
    */
   private void computeHpMax() {
      this.hpMax = Formula.evaluate(Util.replace("Lv", new StringBuffer().append("").append(this.level).toString(), this.profile.hpFormula));
      this.baseHpMax = this.hpMax;
   }

   private void computeAttack() {
      this.attack = Formula.evaluate(Util.replace("Lv", new StringBuffer().append("").append(this.level).toString(), this.profile.attackFormula));
      this.baseAttack = this.attack;
   }

   private void computeArmor() {
      this.armor = Formula.evaluate(Util.replace("Lv", new StringBuffer().append("").append(this.level).toString(), this.profile.armorFormula));
      this.baseArmor = this.armor;
   }

   /**
    * Owned units report their owner's stats so every hit a projectile or summon lands uses the
    * spawner's numbers.
    */
   private int getAccuracy() {
      if(this.owner != null) {
         return this.owner.accuracy;
      }
      return this.accuracy;
   }

   public final int getEvasion() {
      if(this.owner != null) {
         return this.owner.evasion;
      }
      return this.evasion;
   }

   public final int getCritical() {
      if(this.owner != null) {
         return this.owner.critical;
      }
      return this.critical;
   }

   public final int getArmor() {
      if(this.owner != null) {
         return this.owner.armor;
      }
      return this.armor;
   }

   /**
    * Base damage is attack minus armor, at least 1; any result of 10 or less becomes
    * Util.random(5, 10). Attack 40 against armor 25 gives 15, while attack 20 against armor 15
    * gives 5 and is rerolled. The rest rolls status effects on the victim.
    */
   private int computeDamage(Unit attacker) {
      int attackValue = attacker.getAttack();
      int armorValue = this.getArmor();
      if(this.hasStatus(4)) {
         armorValue = 0;
      }

      int damage;
      if((damage = attackValue - armorValue > 0 ? attackValue - armorValue : 1) <= 10) {
         damage = Util.random(5, 10);
      }

      switch(this.type) {
      case 4:
         // The leader is stunned by type-19 attackers and poisoned by type-20 ones.
         if(attacker.type == 19) {
            this.applyStun();
            break;
         }
         if(attacker.type == 20) {
            this.applyPoison(damage);
         }
         break;
      case 16:
      case 17:
         break;
      default: {
         // An attacker in state 10 stuns with a chance of Util.random(0, 100) below 10.
         if(attacker.state == 10 && Util.random(0, 100) < 10) {
            this.applyStun();
         }

         // The soul values of the leader's equipped armor and weapon each add to a chance: soul 2
         // heals the leader by the damage (5 each), soul 0 poisons (10 each), soul 3 breaks armor
         // (5 each) and soul 4 stuns (1 each). These rolls run for every victim outside types 4,
         // 16 and 17.
         int healChance = 0;
         if(GameCanvas.armorSlot.soul == 2) {
            healChance += 5;
         }
         if(GameCanvas.weaponSlot.soul == 2) {
            healChance += 5;
         }
         if(Util.random(0, 100) < healChance) {
            leader.heal(damage);
         }

         int poisonChance = 0;
         if(GameCanvas.armorSlot.soul == 0) {
            poisonChance += 10;
         }
         if(GameCanvas.weaponSlot.soul == 0) {
            poisonChance += 10;
         }
         if(Util.random(0, 100) < poisonChance) {
            this.applyPoison(damage);
         }

         int breakChance = 0;
         if(GameCanvas.armorSlot.soul == 3) {
            breakChance += 5;
         }
         if(GameCanvas.weaponSlot.soul == 3) {
            breakChance += 5;
         }
         if(Util.random(0, 100) < breakChance) {
            this.applyArmorBreak();
         }

         int stunChance = 0;
         if(GameCanvas.armorSlot.soul == 4) {
            ++stunChance;
         }
         if(GameCanvas.weaponSlot.soul == 4) {
            ++stunChance;
         }
         if(Util.random(0, 100) < stunChance) {
            this.applyStun();
         }
         break;
      }
      }

      return damage;
   }

   /**
    * Only one status runs at a time: any bit already set in statusMask blocks a new one. The
    * type-94 unit (variant 0) times the effect. poisonDamage is the unrolled damage of the poisoning
    * hit, dealt again every 20 frames.
    */
   private void applyPoison(int damage) {
      // The spawned type-94 unit runs the timer and the poison ticks, and sits 50 px above this
      // unit.
      if(this.statusMask != 0) {
         return;
      }
      if(!this.hasStatus(2)) {
         spawnEffect(this, 94, this.x, this.y - 50, 0);
      }
      this.statusTimer = 0;
      this.setStatusMask(2, true);
      this.poisonDamage = damage;
   }

   private void applyArmorBreak() {
      if(this.statusMask != 0) {
         return;
      }
      if(!this.hasStatus(4)) {
         spawnEffect(this, 94, this.x, this.y - 50, 2);
      }
      this.statusTimer = 0;
      this.setStatusMask(4, true);
   }

   private void applyStun() {
      if(this.statusMask != 0) {
         return;
      }
      if(!this.hasStatus(1)) {
         spawnEffect(this, 94, this.x, this.y - 50, 1);
      }
      this.statusTimer = 0;
      // Stun also drops the unit into mode 1, its idle mode for the leader and common enemies.
      this.setMode(1);
      this.setStatusMask(1, true);
   }

   /**
    * Returns true on a miss. The hit chance is accuracy minus evasion, floored at 25: accuracy 100
    * against evasion 90 gives 10, raised to 25, so only a roll below 25 hits.
    */
   private static boolean rollMiss(int accuracy, int evasion) {
      int threshold;
      if((threshold = accuracy - evasion) < 25) {
         threshold = 25;
      }
      return Util.random(0, 100) >= threshold;
   }

   private static boolean rollChance(int percent) {
      return Util.random(0, 100) < percent;
   }

   /**
    * The leader's attack, or that of anything the leader owns, adds GameCanvas.attackBonus
    * percent: attack 80 with bonus 25 gives 100.
    */
   private int getAttack() {
      if(this.type == 4) {
         if(this.owner != null) {
            return this.owner.attack + this.owner.attack * GameCanvas.attackBonus / 100;
         }
         return this.attack + this.attack * GameCanvas.attackBonus / 100;
      }
      if(this.owner != null) {
         return this.owner.attack;
      }
      return this.attack;
   }

   /**
    * Level is params[1] plus GameCanvas.mapMode, capped at 99: params[1] of 5 at mapMode 3 gives 8.
    */
   private void initLevel() {
      this.level = (byte)(this.params[1] + GameCanvas.mapMode);
      if(this.level > 99) {
         this.level = 99;
      }
   }

   /**
    * Healing caps at hpMax; a type-92 effect plays on the unit and the healed amount floats 30 px
    * above it.
    */
   public final void heal(int amount) {
      this.hp += amount;
      if(this.hp > this.hpMax) {
         this.hp = this.hpMax;
      }

      spawnEffect(this, 92, this.x, this.y, 0);
      GameCanvas.addFloater(amount, this.x + this.shakeX, this.z + this.y + this.shakeY - 30, 2);
   }

   private int computeExp() {
      return Formula.evaluate(Util.replace("Lv", new StringBuffer().append("").append(this.level).toString(), this.profile.expFormula));
   }

   /**
    * Every awake unit goes to its idle mode; dormant units (state 8) are left alone.
    */
   public static void idleAll() {
      for(int i = 0; i < GameCanvas.activeCount; ++i) {
         Unit other;
         if(!(other = GameCanvas.allSprites[i]).hasState(8)) {
            other.goIdle();
         }
      }
   }

   private void goIdle() {
      switch(this.type) {
      case 4:
         this.setMode(1);
         return;
      case 7:
      case 8:
      case 9:
      case 14:
         this.setMode(1);
         break;
      default:
         break;
      }
   }

   // distance measured in 16-pixel tiles
   private static boolean withinTiles(int x1, int y1, int x2, int y2, int tiles) {
      return (Math.abs(x1 - x2) >> 4) + (Math.abs(y1 - y2) >> 4) < tiles;
   }

   /**
    * Straight moves use the full speed; diagonal ones scale it by the distance from Util.sqrt. For
    * dx -30, dy -40 and a distance of 50, speed 5 gives moveX 3 and moveY 4.
    */
   private void moveTowards(int targetX, int targetY, int speed) {
      this.arrived = false;
      this.targetX = targetX;
      this.targetY = targetY;
      this.moveX = 0;
      this.moveY = 0;
      if(this.x == targetX && this.y == targetY) {
         this.arrived = true;
         return;
      }
      if(this.x == targetX) {
         this.moveY = this.y < targetY ? speed : -speed;
         this.moveX = 0;
         return;
      }
      if(this.y == targetY) {
         this.moveX = this.x < targetX ? speed : -speed;
         this.moveY = 0;
         return;
      }

      int dx = this.x - targetX;
      int dy = this.y - targetY;
      int dist = Util.sqrt(dx * dx + dy * dy);
      this.moveX = -speed * dx / dist;
      this.moveY = -speed * dy / dist;
   }

   /**
    * Being blocked counts as arriving. Otherwise the unit snaps onto the target once it is within
    * one step on its moving axis, y 95 with target 100 and moveY 6 snapping to 100; when moveY is
    * non-zero only the y axis is checked.
    */
   private void checkArrived() {
      if(this.arrived) {
         return;
      }
      if(this.blocked) {
         this.arrived = true;
         return;
      }
      if(this.moveY != 0) {
         if(Math.abs(this.y - this.targetY) >= Math.abs(this.moveY)) {
            return;
         }
         this.y = this.targetY;
      } else if(this.moveX != 0) {
         if(Math.abs(this.x - this.targetX) >= Math.abs(this.moveX)) {
            return;
         }
         this.x = this.targetX;
      }
      this.arrived = true;
   }

   /**
    * Patrol mode 0 keeps types 7 and 67 alive off screen, and any other patrol mode keeps the
    * bosses; everything else is culled once outside the view by more than its hit box size.
    */
   public final boolean shouldCull() {
      if(this.patrolMode == 0) {
         switch(this.type) {
         case 7:
         case 67:
            return false;
         default:
            break;
         }
      } else {
         switch(this.type) {
         case 10:
         case 11:
         case 12:
         case 13:
         case 15:
            return false;
         default:
            break;
         }
      }
      return this.outsideScreen(this.boxWidth(), this.boxHeight());
   }

   /**
    * A type-14 minion that leaves the screen while its owner's animation has finished is moved
    * back onto the owner, and the owner is put in mode 10.
    */
   public final boolean isOffscreen() {
      boolean offscreen;
      if(offscreen = this.outsideScreen(this.boxWidth(), this.boxHeight())) {
         switch(this.type) {
         case 14:
            if(this.owner != null && this.owner.animDone) {
               this.x = this.owner.x;
               this.y = this.owner.y;
               this.owner.setMode(10);
            }
            break;
         default:
            break;
         }
      }
      return offscreen;
   }

   /**
    * The view is 320 by 240 pixels plus the margins: with a margin of 20, local x from -20 to 340
    * counts as on screen.
    */
   private boolean outsideScreen(int marginX, int marginY) {
      int screenX;
      if((screenX = GameCanvas.toLocalX(this.x)) >= -marginX && screenX <= 320 + marginX) {
         int screenY;
         if((screenY = GameCanvas.toScreenY(this.y)) >= -marginY && screenY <= 240 + marginY) {
            return false;
         }
         return true;
      }
      return true;
   }

   public final boolean isTrigger() {
      switch(this.type) {
      case 0:
      case 1:
      case 2:
      case 3:
         return true;
      default:
         return false;
      }
   }

   /**
    * Uses the first four animations' order: animation 5 gives DIR_BITS[1], down.
    */
   private void initFacing() {
      this.facing = DIR_BITS[this.getAnimation() % 4];
   }

   /**
    * combatFlags: 1 pushes targets on hit, 2 can be pushed, 8 flashes the screen when this unit
    * lands a hit, 16 cannot be hit (receiveHit refuses).
    */
   private boolean hasCombatFlag(int flag) {
      return (this.combatFlags & flag) != 0;
   }

   private void setCombatFlag(int flag, boolean on) {
      if(on) {
         this.combatFlags |= flag;
         return;
      }
      this.combatFlags &= ~flag;
   }

   /**
    * Bits 4, 16 and 64 stop ticking, updating and painting; activate clears them all again.
    */
   public final void remove() {
      this.setState(84, true);
      this.stateCounter = 0;
      this.skillCounter = 0;
      this.chaseCounter = 0;
      this.restCounter = 0;
   }

   /**
    * Drops what the unit holds but keeps index, which the pool sets around the call.
    */
   public final void free() {
      this.images = null;
      this.anim = null;
      this.params = null;
      this.owner = null;
      this.target = null;
      this.bubble = null;
      for(int i = 0; i < this.subUnits.length; ++i) {
         this.subUnits[i] = null;
      }
   }

   /**
    * A script's speaker goes dormant again when its script ends.
    */
   public final void leave() {
      this.setState(8, true);
   }

   public static void clearBubbles() {
      for(int i = 0; i < GameCanvas.activeCount; ++i) {
         Unit unit = GameCanvas.allSprites[i];
         if(unit != null && unit.bubble != null) {
            unit.bubble.remove();
            unit.bubble = null;
         }
      }
   }

   /**
    * Tile values 0 and 1 are solid, as in handleTile.
    */
   public static boolean isBlocked(int tile) {
      return tile == 0 || tile == 1;
   }

   public final void hide() {
      this.setState(24, true);
   }

   /**
    * A dying leader clears its statuses, sets GameCanvas.state 13, calls useReviveItem and enters
    * mode 14, which updatePlayerState leaves as soon as hp is above 0.
    */
   private void die() {
      if(this == leader) {
         this.statusMask = 0;
         GameCanvas.state = 13;
         GameCanvas.useReviveItem();
         this.setMode(14);
         return;
      }

      // Other units stop being hittable (combat flag 16) and enter mode 4, the death mode that
      // their update finishes.
      this.alive = false;
      this.setCombatFlag(16, true);
      this.stateCounter = 0;
      this.skillCounter = 0;
      this.chaseCounter = 0;
      this.setMode(4);
   }

   /**
    * Slots are tried in order and the first successful roll wins, so a later slot only rolls when
    * the earlier ones failed: chances 50, 50 and 0 give about 50% for the first and 25% for the
    * second.
    */
   private void dropLoot(Resources source) {
      int[] ids = new int[]{source.dropId1, source.dropId2, source.dropId3};
      int[] chances = new int[]{source.dropChance1, source.dropChance2, source.dropChance3};
      int[] anims = new int[]{source.dropAnim1, source.dropAnim2, source.dropAnim3};
      int picked = -1;

      for(int i = 0; i < anims.length; ++i) {
         if(Util.random(0, 100) < chances[i]) {
            picked = i;
            break;
         }
      }

      if(picked != -1) {
         spawnPickup(ids[picked], anims[picked], this.x, this.y);
      }
   }

   /**
    * True for a unit already hit since hitUnitCount was last cleared, and also whenever the list is
    * full. Only the leader has room for 52 entries; every other unit records one, so it hits at
    * most one target per clear. Callers clear hitUnitCount on a frame rhythm to allow repeat hits.
    */
   private boolean alreadyHit(Unit other) {
      for(int i = 0; i < this.hitUnitCount; ++i) {
         if(other == this.hitUnits[i]) {
            return true;
         }
      }
      if(this.hitUnitCount < this.hitUnits.length) {
         return false;
      }
      return true;
   }

   /**
    * A full list ignores new entries, which alreadyHit then reports as already hit.
    */
   private void markHit(Unit other) {
      if(this.hitUnitCount < this.hitUnits.length) {
         this.hitUnits[this.hitUnitCount] = other;
         ++this.hitUnitCount;
      }
   }

   private void setHitFlag(int flag, boolean on) {
      if(on) {
         this.hitFlags |= flag;
         return;
      }
      this.hitFlags &= ~flag;
   }

   /**
    * Units whose animation lacks flag 4, and lacks flag 64 unless owned by the leader, hit every
    * other active unit with flag 8 except the leader. All others can hit only the leader, and not
    * when both carry flag 4 or when their owner is the leader. The attack box is tested against
    * the target's world hurt box, scanning GameCanvas.allSprites backwards.
    */
   private void checkAttacks() {
      if(!this.hasAnimFlag(4) && (!this.hasAnimFlag(64) || this.owner == leader)) {
         for(int i = GameCanvas.activeCount - 1; i >= 0; --i) {
            Unit other;
            if((other = GameCanvas.allSprites[i]) != this && other != leader && (!this.hasAnimFlag(4) || !other.hasAnimFlag(4)) && other.hasAnimFlag(8) && (!this.hasAnimFlag(64) || this.owner == leader)
                  && this.overlaps(this.getAttackBounds(this.hasState(1)), other.getHurtBoxWorld()) && !this.alreadyHit(other) && other.receiveHit(this)) {
               this.markHit(other);
               this.gainRage();
            }
         }
      } else {
         Unit player = leader;
         if(this.hasAnimFlag(4) && player.hasAnimFlag(4) || this.owner == leader) {
            return;
         }
         if(this.overlaps(this.getAttackBounds(this.hasState(1)), player.getHurtBoxWorld()) && !this.alreadyHit(player) && player.receiveHit(this)) {
            this.markHit(player);
            this.gainRage();
            return;
         }
      }
   }

   /**
    * Units with combat flag 16 cannot be hit and the attacker records nothing.
    */
   private boolean receiveHit(Unit attacker) {
      if(this.hasCombatFlag(16)) {
         return false;
      }
      return this.takeHit(attacker, false);
   }

   /**
    * Dormant units ignore hits. For the listed types the hit rolls miss and critical, then damage,
    * knockback and effects; any other type returns false.
    */
   private boolean takeHit(Unit attacker, boolean lethal) {
      int killDamage = 99999999;
      if(this.hasState(8)) {
         return false;
      }
      if(attacker.hasCombatFlag(8)) {
         GameCanvas.startScreenFlash(1, WHITE_PALETTE);
      }

      switch(this.type) {
      case 4:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 26:
      case 67:
      case 68:
      case 89: {
         int isPlayer = this.type == 4 ? 1 : 0;
         boolean missed = rollMiss(attacker.getAccuracy(), this.getEvasion());
         boolean crit = rollChance(attacker.getCritical());
         if(!missed) {
            // Knockback needs a pushable target (flag 2) and a pushing attacker (flag 1).
            if(this.hasCombatFlag(2) && attacker.hasCombatFlag(1)) {
               this.applyKnockback(attacker);
            }

            // The leader, bosses and minions take damage without entering the hit mode 6, so their
            // current action keeps running.
            switch(this.type) {
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
               break;
            default:
               this.setMode(6);
               break;
            }

            // Damage varies by up to 20 percent either way, so a base of 50 lands between 40 and
            // 60; a critical then multiplies by 3/2, 50 becoming 75.
            int damage = this.computeDamage(attacker) * (100 + Util.random(-20, 20)) / 100;
            if(crit) {
               damage = damage * 3 / 2;
               // receiveHit always passes lethal as false here, so killDamage is never chosen on
               // this path.
               this.hp -= lethal ? killDamage : damage;
               if(this.hp <= 0) {
                  this.hp = 0;
                  this.die();
               }
            } else {
               this.hp -= lethal ? killDamage : damage;
               if(this.hp <= 0) {
                  this.hp = 0;
                  this.die();
               }
            }

            switch(attacker.type) {
            case 67:
               // A bullet that hits enters mode 4, and updateBullet then retires it.
               attacker.setMode(4);
               break;
            default:
               break;
            }

            // Effect variant 1 for a hit on anything but the leader, 0 on the leader, 2 on a
            // critical and 3 for a miss.
            int effect = 1;
            if(isPlayer != 0) {
               effect = 0;
            }
            if(crit) {
               effect = 2;
            }

            GameCanvas.addFloater(lethal ? killDamage : damage, this.x + this.shakeX, this.z + this.y + this.shakeY - 15, !crit ? 0 : 1);
            GameCanvas.addEffect(this.x, this.y + this.z - 10, 28, effect);
            // Hits by the leader or by anything it owns add to the combo count.
            if(attacker == leader || attacker.owner == leader) {
               GameCanvas.addCombo();
            }
            return true;
         }

         GameCanvas.addEffect(this.x, this.y + this.z - 10, 28, 3);
         return true;
      }
      default:
         return false;
      }
   }

   /**
    * Owner is set before init() because a type-14 init copies the owner's box. Position is set
    * after init() because init can move the unit (type 68 goes to -99). Clearing 24 (8|16) makes
    * the pooled unit live. If GameCanvas.spawnObject returns null, nothing happens.
    */
   public static void spawnEffect(Unit owner, int effectType, int x, int y, int animIndex) {
      Unit spawned;
      if((spawned = GameCanvas.spawnObject(effectType, animIndex)) != null) {
         spawned.owner = owner;
         spawned.init();
         spawned.setState(24, false);
         spawned.x = x;
         spawned.y = y;
         switch(effectType) {
         // Minions are hittable from the start.
         case 14:
            spawned.setCombatFlag(16, false);
            return;
         case 18:
         case 21:
            // Types 18 and 21 push what they hit with speed 6 and decay 1.
            spawned.setKnock(6, 1);
            spawned.setCombatFlag(1, true);
            return;
         case 19:
         case 20:
            return;
         case 26:
            // Type 26 flies at 12 px per frame to a spot 30 px above the leader, shifted 30 px per
            // summon: summonCount 4 gives leader.x, and 5 gives leader.x + 30.
            spawned.moveTowards(leader.x - 30 + owner.summonCount % 3 * 30, leader.y - 30, 12);
            return;
         case 89:
            spawned.setCombatFlag(16, false);
            break;
         case 94:
            return;
         case 99:
            // warningActive pauses boss barrages until the warning's animation ends in
            // updateWarning.
            GameCanvas.warningActive = true;
            return;
         default:
            break;
         }
      }
   }

   /**
    * The leader gains 1 rage (GameCanvas.currentMp) per target hit in states 0–8, up to
    * GameCanvas.maxMp.
    */
   private void gainRage() {
      switch(this.type) {
      case 4:
         if(this.state <= 8 && GameCanvas.currentMp < GameCanvas.maxMp) {
            ++GameCanvas.currentMp;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Returns the side of from facing away from to, the way a push should go. dx 15 and dy 8 give
    * FACING_LEFT, dx 20 and dy 20 give 5 (up-left), and dx 5 and dy 5 match no case and give -1.
    */
   private static int relativeDirection(Unit from, Unit to) {
      int dx = to.x - from.x;
      int dy;
      if(Math.abs(dy = to.y - from.y) < 10) {
         if(dx > 0) {
            if(Math.abs(dx) > Math.abs(dy)) {
               return FACING_LEFT;
            }
         } else if(dx < 0 && Math.abs(dx) > Math.abs(dy)) {
            return FACING_RIGHT;
         }
      }

      if(Math.abs(dx) < 10) {
         if(dy > 0) {
            if(Math.abs(dx) < Math.abs(dy)) {
               return FACING_UP;
            }
         } else if(dy < 0 && Math.abs(dx) < Math.abs(dy)) {
            return FACING_DOWN;
         }
      }

      if(dx > 10 && dy > 10) {
         return 5;
      }
      if(dx < -10 && dy > 10) {
         return 9;
      }
      if(dx > 10 && dy < -10) {
         return 6;
      }
      if(dx < -10 && dy < -10) {
         return 10;
      }
      return -1;
   }

   /**
    * Units in state 2 are not pushed. Diagonal pushes use half the speed and decay on each axis,
    * and a -1 direction pushes nothing.
    */
   private void applyKnockback(Unit attacker) {
      if(this.state == 2) {
         return;
      }

      this.setHitFlag(2, true);
      switch(relativeDirection(this, attacker)) {
      case 1:
         this.pushVelY = -Math.abs(attacker.knockSpeed);
         this.pushAccY = attacker.knockDecay;
         return;
      case 2:
         this.pushVelY = attacker.knockSpeed;
         this.pushAccY = -attacker.knockDecay;
         return;
      case 4:
         this.pushVelX = -attacker.knockSpeed;
         this.pushAccX = attacker.knockDecay;
         return;
      case 5:
         this.pushVelX = -attacker.knockSpeed / 2;
         this.pushAccX = attacker.knockDecay / 2;
         this.pushVelY = -attacker.knockSpeed / 2;
         this.pushAccY = attacker.knockDecay / 2;
         return;
      case 6:
         this.pushVelX = -attacker.knockSpeed / 2;
         this.pushAccX = attacker.knockDecay / 2;
         this.pushVelY = attacker.knockSpeed / 2;
         this.pushAccY = -attacker.knockDecay / 2;
         return;
      case 8:
         this.pushVelX = attacker.knockSpeed;
         this.pushAccX = -attacker.knockDecay;
         return;
      case 9:
         this.pushVelX = attacker.knockSpeed / 2;
         this.pushAccX = -attacker.knockDecay / 2;
         this.pushVelY = -attacker.knockSpeed / 2;
         this.pushAccY = attacker.knockDecay / 2;
         return;
      case 10:
         this.pushVelX = attacker.knockSpeed / 2;
         this.pushAccX = -attacker.knockDecay / 2;
         this.pushVelY = attacker.knockSpeed / 2;
         this.pushAccY = -attacker.knockDecay / 2;
         break;
      default:
         break;
      }
   }

   private void setKnock(int speed, int decay) {
      this.knockDecay = decay;
      this.knockSpeed = speed;
   }

   /**
    * Sets both the unit's own dash and its knockback to the same speed and decay; a direction that
    * is not one of the four facings leaves velocity unchanged.
    */
   private void dash(int direction, int speed, int decay) {
      this.setKnock(speed, decay);
      switch(direction) {
      case 1:
         this.velY = -speed;
         this.accY = decay;
         return;
      case 2:
         this.velY = speed;
         this.accY = -decay;
         return;
      case 4:
         this.velX = -speed;
         this.accX = decay;
         return;
      case 8:
         this.velX = speed;
         this.accX = -decay;
         break;
      default:
         break;
      }
   }

   /**
    * Equal x counts as left.
    */
   private int faceTowardsX(int targetX) {
      if(targetX - this.x > 0) {
         return FACING_RIGHT;
      }
      return FACING_LEFT;
   }

   /**
    * Picks an 8-way direction unless ways is 4. A diagonal is chosen when the longer axis is at
    * most twice the shorter: dx 30, dy 20 gives 10 (down-right), while dx 50, dy 20 gives 8.
    * Diagonal codes: 10 down-right, 9 up-right, 6 down-left, 5 up-left. Equal axes take the
    * vertical branch.
    */
   private int directionTo(int targetX, int targetY, int ways) {
      int dx = targetX - this.x;
      int dy = targetY - this.y;
      if(Math.abs(dx) > Math.abs(dy)) {
         if(Math.abs(dx) - Math.abs(dy) <= Math.abs(dy) && ways != 4) {
            if(dx >= 0 && dy >= 0) {
               return 10;
            }
            if(dx >= 0 && dy <= 0) {
               return 9;
            }
            if(dx <= 0 && dy >= 0) {
               return 6;
            }
            return 5;
         }
         if(dx > 0) {
            return FACING_RIGHT;
         }
         return FACING_LEFT;
      }

      if(Math.abs(dy) - Math.abs(dx) <= Math.abs(dx) && ways != 4) {
         if(dx >= 0 && dy >= 0) {
            return 10;
         }
         if(dx >= 0 && dy <= 0) {
            return 9;
         }
         if(dx <= 0 && dy >= 0) {
            return 6;
         }
         return 5;
      }
      if(dy > 0) {
         return FACING_DOWN;
      }
      return FACING_UP;
   }

   /**
    * True only for 0.
    */
   public static boolean isZero(int value) {
      return value == 0;
   }

   /**
    * Tiles 0 and 1 are solid. Only tileMode 0 snaps the motion to ofsX/ofsY and zeroes frameDz. Other
    * phases report the hit without moving, so the callers' loops walk the motion back one pixel at
    * a time.
    */
   private boolean handleTile(int tile, boolean horizontal) {
      switch(tile) {
      case 0:
      case 1:
         switch(this.tileMode) {
         case 0:
            if(horizontal) {
               frameDx = 0 + ofsX;
            }
            frameDz = 0;
            if(!horizontal) {
               frameDy = 0 + ofsY;
            }
            this.blocked = true;
            break;
         default:
            break;
         }
         return true;
      default:
         return false;
      }
   }

   /**
    * Only runs while moving left, and zero-size boxes never collide. The leader also stops at the
    * view's left edge.
    */
   private boolean collideLeft() {
      if(frameDx >= 0) {
         return false;
      }
      short[] box;
      if((box = this.getBounds(this.hasState(1)))[0] == box[2] && box[1] == box[3]) {
         return false;
      }
      if(this.type == 4 && GameCanvas.toLocalX(box[0]) < 0) {
         frameDx = 0;
         return true;
      }

      // Only the leader moving purely horizontally passes itself to GameCanvas.maxTileOnSegment;
      // everyone else passes null.
      int tile = GameCanvas.maxTileOnSegment(box[0] + frameDx, box[1], box[0] + frameDx, box[3], this.type == 4 && this.moveY == 0 ? this : null);
      // Snaps the left edge to the right side of the tile entered: box left 40 with frameDx -10
      // reaches 30 in tile 16..31, so ofsX is -8 and the edge stops at 32.
      ofsX = -(box[0] - (box[0] + frameDx >> 4 << 4) - 16);
      ofsY = 0;
      if(this.handleTile(tile, true)) {
         // Shrinks the leftward motion one pixel per pass until the edge's segment is clear; at
         // the latest it ends when frameDx reaches 0, where the method returns false at once.
         do {
            ++frameDx;
         } while(this.collideLeft());

         this.moveX = 0;
         this.accX = 0;
         this.velX = 0;
         return true;
      }

      // With no solid tile, the pending nudgeX/Y is added to this frame's motion once and
      // cleared, so the next check does not add it again.
      frameDx += GameCanvas.nudgeX;
      frameDy += GameCanvas.nudgeY;
      GameCanvas.nudgeX = 0;
      GameCanvas.nudgeY = 0;
      return false;
   }

   private boolean collideRight() {
      if(frameDx <= 0) {
         return false;
      }
      short[] box;
      if((box = this.getBounds(this.hasState(1)))[0] == box[2] && box[1] == box[3]) {
         return false;
      }
      if(this.type == 4 && GameCanvas.toLocalX(box[2]) > 320) {
         frameDx = 0;
         return true;
      }

      // Only the leader moving purely horizontally passes itself to maxTileOnSegment; everyone
      // else passes null.
      int tile = GameCanvas.maxTileOnSegment(box[2] + frameDx, box[1], box[2] + frameDx, box[3], this.type == 4 && this.moveY == 0 ? this : null);
      // Box right 40 with frameDx 10 reaches 50 in tile 48..63, so ofsX is 7 and the edge stops at
      // 47, the last pixel before that tile.
      ofsX = -(box[2] - (box[2] + frameDx >> 4 << 4)) - 1;
      ofsY = 0;
      if(this.handleTile(tile, true)) {
         do {
            --frameDx;
         } while(this.collideRight());

         this.moveX = 0;
         this.accX = 0;
         this.velX = 0;
         return true;
      }

      frameDx += GameCanvas.nudgeX;
      frameDy += GameCanvas.nudgeY;
      GameCanvas.nudgeX = 0;
      GameCanvas.nudgeY = 0;
      return false;
   }

   /**
    * Vertical form of collideLeft using toLocalY. ofsY puts the top edge on the boundary below the
    * tile entered; the leader stops at the top of the view.
    */
   private boolean collideUp() {
      if(frameDy >= 0) {
         return false;
      }
      short[] box;
      if((box = this.getBounds(this.hasState(1)))[0] == box[2] && box[1] == box[3]) {
         return false;
      }
      if(this.type == 4 && GameCanvas.toLocalY(box[1]) < 0) {
         frameDy = 0;
         return true;
      }

      // Tests the whole top edge after this frame's X motion, since the horizontal checks have
      // already trimmed frameDx.
      int tile = GameCanvas.maxTileOnSegment(box[0] + frameDx, box[1] + frameDy, box[2] + frameDx, box[1] + frameDy, this.type == 4 && this.moveX == 0 ? this : null);
      ofsX = 0;
      ofsY = -(box[1] - (box[1] + frameDy >> 4 << 4) - 16);
      if(this.handleTile(tile, false)) {
         do {
            ++frameDy;
         } while(this.collideUp());

         this.moveY = 0;
         this.velY = 0;
         this.accY = 0;
         return true;
      }

      frameDx += GameCanvas.nudgeX;
      frameDy += GameCanvas.nudgeY;
      GameCanvas.nudgeX = 0;
      GameCanvas.nudgeY = 0;
      return false;
   }

   /**
    * Vertical form of collideRight; the leader stops at view y 240. Unlike the other three checks,
    * it always passes itself to GameCanvas.maxTileOnSegment.
    */
   private boolean collideDown() {
      if(frameDy <= 0) {
         return false;
      }
      short[] box;
      if((box = this.getBounds(this.hasState(1)))[0] == box[2] && box[1] == box[3]) {
         return false;
      }
      if(this.type == 4 && GameCanvas.toLocalY(box[3]) > 240) {
         frameDy = 0;
         return true;
      }

      int tile = GameCanvas.maxTileOnSegment(box[0] + frameDx, box[3] + frameDy, box[2] + frameDx, box[3] + frameDy, this);
      ofsX = 0;
      // Box bottom 90 with frameDy 8 reaches 98 in tile 96..111, so ofsY is 5 and the bottom stops
      // at 95.
      ofsY = -(box[3] - (box[3] + frameDy >> 4 << 4)) - 1;
      if(this.handleTile(tile, false)) {
         do {
            --frameDy;
         } while(this.collideDown());

         this.moveY = 0;
         this.accY = 0;
         this.velY = 0;
         return true;
      }

      frameDx += GameCanvas.nudgeX;
      frameDy += GameCanvas.nudgeY;
      GameCanvas.nudgeX = 0;
      GameCanvas.nudgeY = 0;
      return false;
   }

   /**
    * Indexes 0 to 3 give up, down, left and right; any other value leaves facing unchanged.
    */
   private void setFacingIndex(int facingIndex) {
      switch(facingIndex) {
      case 0:
         this.facing = FACING_UP;
         return;
      case 1:
         this.facing = FACING_DOWN;
         return;
      case 2:
         this.facing = FACING_LEFT;
         return;
      case 3:
         this.facing = FACING_RIGHT;
         break;
      default:
         break;
      }
   }

   /**
    * Returns the direction's position in the table plus base, so facing 8 with base 4 gives 7; a
    * direction not in the table, such as 0, gives 0 rather than base.
    */
   private static int dirIndex(int direction, int base, int ways) {
      int[] table;
      if(ways == 8) {
         table = DIR_BITS_8WAY;
      } else {
         table = DIR_BITS;
      }

      for(int i = 0; i < table.length; ++i) {
         if(table[i] == direction) {
            return i + base;
         }
      }
      return 0;
   }

   /**
    * Direction for an animation index: anim 6 gives DIR_BITS[2] = 4. With ways 8, only the first
    * four 8-way entries can be reached.
    */
   public static int dirLookup(int animIndex, int ways) {
      int[] table;
      if(ways == 8) {
         table = DIR_BITS_8WAY;
      } else {
         table = DIR_BITS;
      }
      return table[animIndex % 4];
   }

   /**
    * Entering modes 0 to 2 clears hit flag 2 first; types without a setter ignore the call.
    */
   public final void setMode(int mode) {
      this.clearHitFlags(mode);
      switch(this.type) {
      case 4:
         this.setPlayerState(mode);
         return;
      case 7:
      case 14:
         this.setEnemyState(mode);
         return;
      case 8:
         this.setShooterState(mode);
         return;
      case 9:
         this.setArcherState(mode);
         return;
      case 10:
         this.setBossAState(mode);
         return;
      case 11:
         this.setBossBState(mode);
         return;
      case 12:
         this.setBossCState(mode);
         return;
      case 13:
         this.setBossDState(mode);
         return;
      case 15:
         this.setBossEState(mode);
         return;
      case 16:
         this.setTurretState(mode);
         return;
      case 17:
         this.setCannonState(mode);
         break;
      case 67:
         this.setBulletState(mode);
         return;
      default:
         break;
      }
   }

   private final void clearHitFlags(int mode) {
      switch(mode) {
      case 0:
      case 1:
      case 2:
         this.setHitFlag(2, false);
         break;
      default:
         break;
      }
   }

   /**
    * Runs once per new stage value: attackDelay 30 becomes 15, chase speed rises by 1, and bosses
    * 10 and 12 also reach 2 more tiles. A toast built from the profile name announces it.
    */
   private final void enrage(int stage) {
      if(this.stage != stage) {
         this.stage = stage;
         this.attackDelay /= 2;
         ++this.moveSpeedAI;
         switch(this.type) {
         case 10:
         case 12:
            this.engageRange += 2;
            break;
         default:
            break;
         }
         GameCanvas.showToast(new StringBuffer().append(this.profile.name).append("\u53d8\u5f97\u66f4\u52c7\u731b\u4e86").toString(), 2);
      }
   }

   /**
    * Animations come in blocks of four directions; dirIndex adds the facing's index to the block
    * start, so facing 8 in block 8 gives 11. Each attack sets its knockback with setKnock plus
    * combat flag 1 so hits can push. Clearing hitUnitCount lets the new swing hit again.
    */
   private final void setPlayerState(int state) {
      // attackBonus is non-zero only in the skill modes 9 to 12, so getAttack's bonus lasts
      // exactly as long as a skill.
      GameCanvas.attackBonus = skillBonus(state);
      switch(state) {
      case 0:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 1:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(1, false);
         this.setCombatFlag(2, true);
         // Returning to idle restores hittability unless invincibleTime is still running.
         if(invincibleTime <= 0) {
            this.setCombatFlag(16, false);
         }
         this.setAction(dirIndex(this.facing, 0, 4), true);
         break;
      case 2:
         this.moveX = 0;
         this.moveY = 0;
         this.hitUnitCount = 0;
         this.setKnock(4, 2);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 8, 4), true);
         break;
      case 3:
         this.moveX = 0;
         this.moveY = 0;
         this.hitUnitCount = 0;
         this.dash(this.facing, 2, 1);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 12, 4), true);
         break;
      case 4:
         this.moveX = 0;
         this.moveY = 0;
         this.hitUnitCount = 0;
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 16, 4), true);
         break;
      case 5:
         this.moveX = 0;
         this.moveY = 0;
         this.hitUnitCount = 0;
         this.setKnock(3, 0);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 20, 4), true);
         break;
      case 6:
         this.moveX = 0;
         this.moveY = 0;
         this.hitUnitCount = 0;
         this.dash(this.facing, 3, 1);
         this.setKnock(3, 0);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 24, 4), true);
         break;
      case 7:
         this.moveX = 0;
         this.moveY = 0;
         this.hitUnitCount = 0;
         // Mode 7 dashes at 15 px per frame with decay 3, gives no push and cannot be pushed
         // itself.
         this.dash(this.facing, 15, 3);
         this.setKnock(0, 0);
         this.setCombatFlag(2, false);
         this.setAction(dirIndex(this.facing, 28, 4), true);
         break;
      case 8:
         this.moveX = 0;
         this.moveY = 0;
         this.hitUnitCount = 0;
         this.setKnock(10, 2);
         this.setCombatFlag(2, true);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 32, 4), true);
         break;
      case 9:
         this.moveX = 0;
         this.moveY = 0;
         // Mode 9 uses one animation, 45, whatever the facing.
         this.setAction(45, true);
         break;
      case 10:
         this.hitUnitCount = 0;
         this.moveX = 0;
         this.moveY = 0;
         this.setAction(dirIndex(this.facing, 40, 4), true);
         break;
      case 11:
         this.stateCounter = 0;
         this.setCombatFlag(1, true);
         this.setCombatFlag(4, true);
         this.setAction(dirIndex(this.facing, 36, 4), true);
         break;
      case 12:
         this.stateCounter = 0;
         this.skillCounter = 0;
         this.setKnock(5, 2);
         this.setCombatFlag(1, true);
         this.setCombatFlag(2, false);
         this.setAction(44, true);
         break;
      case 13:
         GameCanvas.auraTimer = 0;
         this.setAction(46, true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 14:
         this.moveY = 0;
         this.moveX = 0;
         this.setAction(48, true);
         // Mode 14 is the death pose, held unhittable until hp is restored.
         this.setCombatFlag(16, true);
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * Elements are cast to Bonus, so activeSkills must hold at least four Bonus entries before any
    * skill mode starts.
    */
   private static int skillBonus(int state) {
      switch(state) {
      case 9:
         return ((Bonus)GameCanvas.activeSkills.elementAt(2)).bonus;
      case 10:
         return ((Bonus)GameCanvas.activeSkills.elementAt(1)).bonus;
      case 11:
         return ((Bonus)GameCanvas.activeSkills.elementAt(0)).bonus;
      case 12:
         return ((Bonus)GameCanvas.activeSkills.elementAt(3)).bonus;
      default:
         return 0;
      }
   }

   /**
    * Stun skips input, mode logic and attacks for the whole effect.
    */
   private void updatePlayer() {
      if(this.state != 14) {
         GameCanvas.autoSupply();
      }

      if(invincibleTime > 0) {
         --invincibleTime;
         this.setCombatFlag(16, true);
      } else {
         this.setCombatFlag(16, false);
      }

      if(this.hasStatus(1)) {
         return;
      }

      this.handleMovementInput();
      this.updatePlayerState();
      this.checkAttacks();
   }

   /**
    * Sweeps at 20 px per frame, right in animation 0 and left otherwise, clearing hitUnitCount every
    * frame so it can hit on each one. A rightward sweep more than 320 px past the leader spawns
    * the return sweep at the camera's right edge. Each sweep stops (state 64) once that far from
    * the leader.
    */
   private void updateCharge() {
      this.hitUnitCount = 0;
      if(this.getAnimation() == 0) {
         if(this.x - leader.x > 320) {
            spawnEffect(leader, 89, GameCanvas.getViewX() + 320, this.y, 1);
            this.setState(64, true);
         }
         this.moveX = 20;
         return;
      }

      if(leader.x - this.x > 320) {
         this.setState(64, true);
      }
      this.moveX = -20;
   }

   private final void updatePlayerState() {
      // Each slot with a skill, and slot 4 always, counts down while not ready; it becomes ready
      // on the frame its count drops to 0, so a cooldown of 3 ends on the third frame.
      for(int i = 0; i < GameCanvas.skillCooldowns.length; ++i) {
         if(GameCanvas.slotSkillIds[i] != -1 || i == 4) {
            int before = GameCanvas.skillCooldowns[i];
            if(GameCanvas.skillCooldowns[i] > 0 && !GameCanvas.skillReady[i]) {
               --GameCanvas.skillCooldowns[i];
            }
            if(GameCanvas.skillCooldowns[i] == 0 && before != GameCanvas.skillCooldowns[i]) {
               GameCanvas.skillReady[i] = true;
            }
         }
      }

      Sprite first;
      if((first = this.subUnits[0]) != null) {
         first.x = this.x;
         first.y = this.y;
      }

      Sprite second;
      if((second = this.subUnits[1]) != null) {
         second.x = this.x;
         second.y = this.y;
      }

      switch(this.state) {
      case 2:
         // An attack step ends when its animation finishes or when attack is pressed from frame 6
         // on; comboIndex then moves on, wrapping at the length of the weapon level's combo table.
         if(!this.animDone && (!GameCanvas.isPressed(16) || this.frame < 6)) {
            break;
         }
         ++comboIndex;
         if(comboIndex >= GameCanvas.comboTables[GameCanvas.weaponSlot.level].length) {
            comboIndex = 0;
         }
         // handleMovementInput straight after idling lets a held or pressed attack start the next
         // combo step at once; otherwise the next idle frame reaches the default case and the
         // combo starts over.
         this.setMode(1);
         this.handleMovementInput();
         return;
      case 3:
         if(!this.animDone && (!GameCanvas.isPressed(16) || this.frame < 6)) {
            break;
         }
         ++comboIndex;
         if(comboIndex >= GameCanvas.comboTables[GameCanvas.weaponSlot.level].length) {
            comboIndex = 0;
         }
         this.setMode(1);
         this.handleMovementInput();
         return;
      case 4:
         if(!this.animDone && (!GameCanvas.isPressed(16) || this.frame < 6)) {
            break;
         }
         ++comboIndex;
         if(comboIndex >= GameCanvas.comboTables[GameCanvas.weaponSlot.level].length) {
            comboIndex = 0;
         }
         this.setMode(1);
         this.handleMovementInput();
         return;
      case 5:
         if(this.animDone || GameCanvas.isPressed(16) && this.frame >= 6) {
            ++comboIndex;
            if(comboIndex >= GameCanvas.comboTables[GameCanvas.weaponSlot.level].length) {
               comboIndex = 0;
            }
            this.setMode(1);
            this.handleMovementInput();
         }
         // Multi-hit states clear hitUnitCount every third frame so the same target can be hit again.
         if(this.frame % 3 == 0) {
            this.hitUnitCount = 0;
            return;
         }
         break;
      case 6:
         if(this.animDone || GameCanvas.isPressed(16) && this.frame >= 6) {
            ++comboIndex;
            if(comboIndex >= GameCanvas.comboTables[GameCanvas.weaponSlot.level].length) {
               comboIndex = 0;
            }
            this.setMode(1);
            this.handleMovementInput();
         }
         if(this.frame % 3 == 0) {
            this.hitUnitCount = 0;
            return;
         }
         break;
      case 7:
         if(this.animDone || GameCanvas.isPressed(16) && this.frame >= 6) {
            ++comboIndex;
            if(comboIndex >= GameCanvas.comboTables[GameCanvas.weaponSlot.level].length) {
               comboIndex = 0;
            }
            this.setMode(1);
            this.handleMovementInput();
         }
         if(this.frame % 3 == 0) {
            this.hitUnitCount = 0;
         }
         // falls through
      case 8:
         if(this.animDone) {
            ++comboIndex;
            if(comboIndex >= GameCanvas.comboTables[GameCanvas.weaponSlot.level].length) {
               comboIndex = 0;
            }
            this.setMode(1);
            this.handleMovementInput();
         }
         // Mode 8, and mode 7 which falls into it, shakes the screen and marks the combo finished
         // at frame 10.
         if(this.frame == 10) {
            GameCanvas.triggerShake();
            GameCanvas.comboFinished = true;
            return;
         }
         break;
      case 9:
         if(this.frame == 1) {
            // At frame 1 the skill launches a type-89 sweep from the camera's left edge.
            spawnEffect(this, 89, GameCanvas.getViewX(), this.y, 0);
         }
         if(this.animDone) {
            this.setMode(1);
            return;
         }
         break;
      case 10:
         if(this.frame == 7) {
            GameCanvas.triggerShake();
         }
         if(this.animDone) {
            this.setMode(1);
            return;
         }
         break;
      case 11:
         if(this.frame == 3) {
            // The dash starts at frame 3 of the animation, not when the mode begins.
            this.dash(this.facing, 15, 2);
         }
         if(this.frame % 3 == 0) {
            this.hitUnitCount = 0;
         }
         if(this.animDone) {
            this.setMode(1);
            return;
         }
         break;
      case 12:
         // Mode 12 hits again every 9th frame and ends after skillCounter passes 60, about 62
         // frames.
         if(this.skillCounter % 9 == 0) {
            this.hitUnitCount = 0;
         }
         if(this.skillCounter++ > 60) {
            this.skillCounter = 0;
            this.setMode(1);
            return;
         }
         break;
      case 13:
         if(this.frame == 10) {
            GameCanvas.startScreenFlash(1, new int[]{16777215, 0});
         }
         if(this.animDone) {
            // The type-95 aura starts when the animation ends, and GameCanvas.auraTimer was reset
            // on entering this mode.
            spawnEffect(this, 95, this.x, this.y, 0);
            this.setMode(1);
            return;
         }
         break;
      case 14:
         if(this.hp > 0) {
            this.setMode(1);
            return;
         }
         break;
      default:
         comboIndex = 0;
         break;
      }
   }

   /**
    * Directions are tried left, right, up, down, so holding left and up moves left; each moves 6
    * px per frame. A new facing restarts the current mode to pick the matching animation, except
    * in mode 12, which keeps its animation while moving.
    */
   private final void handleMovementInput() {
      int dx = 0;
      int dy = 0;
      int newFacing = this.facing;
      if(this.state == 0 || this.state == 1 || this.state == 12) {
         if(GameCanvas.isHeld(1)) {
            dx = -6;
            newFacing = FACING_LEFT;
         } else if(GameCanvas.isHeld(2)) {
            dx = 6;
            newFacing = FACING_RIGHT;
         } else if(GameCanvas.isHeld(4)) {
            dy = -6;
            newFacing = FACING_UP;
         } else if(GameCanvas.isHeld(8)) {
            dy = 6;
            newFacing = FACING_DOWN;
         }

         this.moveX = dx;
         this.moveY = dy;
         if(this.facing != newFacing) {
            this.facing = newFacing;
            if(this.state != 12) {
               this.setMode(this.state);
            }
         }
      }

      // Walking (mode 0) and idle (mode 1) swap according to whether a direction is held.
      if(dx == 0 && dy == 0) {
         if(this.state == 0) {
            this.setMode(1);
         }
      } else if(this.state == 1) {
         this.setMode(0);
      }

      // GameCanvas.mapMode 1 disables attacks and skills.
      switch(GameCanvas.mapMode) {
      case 0:
         this.handleAttackInput();
         return;
      case 1:
         return;
      case 2:
         this.handleAttackInput();
         return;
      case 3:
         this.handleAttackInput();
         break;
      default:
         break;
      }
   }

   private void handleAttackInput() {
      // Only idle, walking and mode 9 take attack input; mode 9 allows skills but not melee.
      if(this.state == 0 || this.state == 1 || this.state == 9) {
         if(this.state != 9 && (GameCanvas.isPressed(16) || GameCanvas.isHeld(16))) {
            // Combo table entries 0 to 6 start modes 2 to 8.
            switch(GameCanvas.comboTables[GameCanvas.weaponSlot.level][comboIndex]) {
            case 0:
               this.setMode(2);
               break;
            case 1:
               this.setMode(3);
               break;
            case 2:
               this.setMode(4);
               break;
            case 3:
               this.setMode(5);
               break;
            case 4:
               this.setMode(6);
               break;
            case 5:
               this.setMode(7);
               break;
            case 6:
               this.setMode(8);
               break;
            default:
               break;
            }
         }

         // Keys 4096, 8192, 16384 and 32768 fire skill slots 0 to 3; a slot must hold a skill, be
         // ready and be affordable from currentMp, and each failure shows its own toast.
         if(GameCanvas.isPressed(4096) && GameCanvas.slotSkillIds[0] != -1) {
            if(GameCanvas.skillReady[0]) {
               if(GameCanvas.currentMp >= GameCanvas.skillCost[0]) {
                  GameCanvas.currentMp -= GameCanvas.skillCost[0];
                  GameCanvas.skillCooldowns[0] = GameCanvas.slotCooldowns[0];
                  GameCanvas.skillReady[0] = false;
                  this.setMode(SKILL_MAP[GameCanvas.slotSkillIds[0]]);
               } else {
                  GameCanvas.showToast("\u6218\u6c14\u4e0d\u8db3", 2);
               }
            } else {
               GameCanvas.showToast("\u6280\u80fd\u51b7\u5374\u4e2d", 2);
            }
         }

         if(GameCanvas.isPressed(8192) && GameCanvas.slotSkillIds[1] != -1) {
            if(GameCanvas.skillReady[1]) {
               if(GameCanvas.currentMp >= GameCanvas.skillCost[1]) {
                  GameCanvas.currentMp -= GameCanvas.skillCost[1];
                  GameCanvas.skillCooldowns[1] = GameCanvas.slotCooldowns[1];
                  GameCanvas.skillReady[1] = false;
                  this.setMode(SKILL_MAP[GameCanvas.slotSkillIds[1]]);
               } else {
                  GameCanvas.showToast("\u6218\u6c14\u4e0d\u8db3", 2);
               }
            } else {
               GameCanvas.showToast("\u6280\u80fd\u51b7\u5374\u4e2d", 2);
            }
         }

         if(GameCanvas.isPressed(16384) && GameCanvas.slotSkillIds[2] != -1) {
            if(GameCanvas.skillReady[2]) {
               if(GameCanvas.currentMp >= GameCanvas.skillCost[2]) {
                  GameCanvas.currentMp -= GameCanvas.skillCost[2];
                  GameCanvas.skillCooldowns[2] = GameCanvas.slotCooldowns[2];
                  GameCanvas.skillReady[2] = false;
                  this.setMode(SKILL_MAP[GameCanvas.slotSkillIds[2]]);
               } else {
                  GameCanvas.showToast("\u6218\u6c14\u4e0d\u8db3", 2);
               }
            } else {
               GameCanvas.showToast("\u6280\u80fd\u51b7\u5374\u4e2d", 2);
            }
         }

         if(GameCanvas.isPressed(32768) && GameCanvas.slotSkillIds[3] != -1) {
            if(GameCanvas.skillReady[3]) {
               if(GameCanvas.currentMp >= GameCanvas.skillCost[3]) {
                  GameCanvas.currentMp -= GameCanvas.skillCost[3];
                  GameCanvas.skillCooldowns[3] = GameCanvas.slotCooldowns[3];
                  GameCanvas.skillReady[3] = false;
                  this.setMode(SKILL_MAP[GameCanvas.slotSkillIds[3]]);
               } else {
                  GameCanvas.showToast("\u6218\u6c14\u4e0d\u8db3", 2);
               }
            } else {
               GameCanvas.showToast("\u6280\u80fd\u51b7\u5374\u4e2d", 2);
            }
         }

         // Slot 4 needs GameCanvas.shortTable[0] above 32, a full rage bar and a ready cooldown.
         // It spends 160 rage and sets a 2400-tick cooldown.
         if(GameCanvas.isPressed(65536)) {
            if(GameCanvas.shortTable[0] > 32) {
               if(this.state != 13) {
                  if(GameCanvas.skillReady[4]) {
                     if(GameCanvas.currentMp >= GameCanvas.maxMp) {
                        GameCanvas.currentMp -= 160;
                        GameCanvas.slotCooldowns[4] = 2400;
                        GameCanvas.skillCooldowns[4] = 2400;
                        GameCanvas.skillReady[4] = false;
                        this.setMode(13);
                        return;
                     }
                     GameCanvas.showToast("\u6218\u6c14\u672a\u6ee1", 2);
                     return;
                  }
                  GameCanvas.showToast("\u6280\u80fd\u51b7\u5374\u4e2d", 2);
                  return;
               }
            } else {
               GameCanvas.showToast("\u672a\u5f00\u542f", 2);
            }
         }
      }
   }

   private void initPatrol() {
      // params[3] is the patrol mode and params[4] the patrol distance in tiles.
      this.patrolMode = this.params[3];
      this.patrolDistance = this.params[4];
      this.facing = dirLookup(this.getAnimation(), 4);
      this.setMode(1);
      this.setCombatFlag(2, true);
   }

   private void initMinion() {
      this.facing = dirLookup(this.getAnimation(), 4);
      this.setMode(1);
      this.setCombatFlag(2, true);
   }

   /**
    * The shared enemy state machine: 0 in range and attacking, 1 deciding, 2 chasing, 3 and 6
    * attacking or recovering from a hit, 4 dying and 5 patrolling. An enemy with hp 0 dies on its
    * next update, and a minion dies with its owner.
    */
   private void updateEnemyAi() {
      if(this.hp <= 0 && this.state != 4) {
         this.die();
      }
      if(this.type == 14 && this.owner != null && this.owner.hp <= 0 && this.state != 4) {
         this.hp = 0;
         this.die();
      }
      if(this.profile == null) {
         return;
      }
      // Stun resets all counters and holds the enemy in mode 0 each frame.
      if(this.hasStatus(1)) {
         this.stateCounter = 0;
         this.skillCounter = 0;
         this.chaseCounter = 0;
         this.restCounter = 0;
         this.setMode(0);
         return;
      }

      switch(this.state) {
      case 0:
         if(withinTiles(this.x, this.y, leader.x, leader.y, this.engageRange)) {
            // In range the enemy attacks every attackDelay + 2 frames: the counter must pass the
            // delay, then restarts at 0.
            if(this.stateCounter++ > this.attackDelay) {
               this.stateCounter = 0;
               this.setMode(3);
               return;
            }
            break;
         }
         this.facing = this.directionTo(leader.x, leader.y, 4);
         this.moveTowards(leader.x, leader.y, this.moveSpeedAI);
         this.setMode(2);
         return;
      case 1:
         if(this.stuck && this.restCounter++ > 20) {
            this.restCounter = 0;
            this.stuck = false;
         }

         // With the leader in sight it attacks once its animation has finished and the leader is
         // in range, else chases; either way it wanders rather than patrols afterwards.
         if(withinTiles(this.x, this.y, leader.x, leader.y, this.profile.sightRange) && !this.stuck) {
            if(this.animDone && withinTiles(this.x, this.y, leader.x, leader.y, this.engageRange)) {
               this.chaseCounter = 0;
               this.setMode(0);
            } else {
               this.facing = this.directionTo(leader.x, leader.y, 4);
               this.moveTowards(leader.x, leader.y, this.moveSpeedAI);
               this.setMode(2);
            }
            this.patrolMode = 1;
            return;
         }

         switch(this.patrolMode) {
         case 0:
            // Returns home only when both coordinates differ from home; otherwise it walks
            // patrolDistance tiles (16 px each) from home along dir.
            if(this.x != this.homeX && this.y != this.homeY) {
               this.facing = this.directionTo(this.homeX, this.homeY, 4);
               this.moveTowards(this.homeX, this.homeY, this.moveSpeedAI);
               this.setMode(2);
            } else {
               switch(this.dir) {
               case 1:
                  this.moveTowards(this.homeX, this.homeY - 16 * this.patrolDistance, this.profile.wanderSpeed);
                  break;
               case 2:
                  this.moveTowards(this.homeX, this.homeY + 16 * this.patrolDistance, this.profile.wanderSpeed);
                  break;
               case 4:
                  this.moveTowards(this.homeX - 16 * this.patrolDistance, this.homeY, this.profile.wanderSpeed);
                  break;
               case 8:
                  this.moveTowards(this.homeX + 16 * this.patrolDistance, this.homeY, this.profile.wanderSpeed);
                  break;
               default:
                  break;
               }
            }
            this.setMode(5);
            return;
         case 1:
            this.facing = 1 << Util.random(0, 4);
            switch(this.facing) {
            case 1:
               this.moveTowards(this.x, this.y - 32, this.profile.wanderSpeed);
               break;
            case 2:
               this.moveTowards(this.x, this.y + 32, this.profile.wanderSpeed);
               break;
            case 4:
               this.moveTowards(this.x - 32, this.y, this.profile.wanderSpeed);
               break;
            case 8:
               this.moveTowards(this.x + 32, this.y, this.profile.wanderSpeed);
               break;
            default:
               break;
            }
            this.setMode(5);
            return;
         default:
            return;
         }
      case 2:
         this.checkArrived();
         if(withinTiles(this.x, this.y, leader.x, leader.y, this.engageRange)) {
            this.chaseCounter = 0;
            this.setMode(0);
            return;
         }
         // On every 20th chase frame, counting from 0, state is set to 1 without setMode, so
         // animation and motion carry on while the next frame plans again.
         if(this.chaseCounter++ % 20 == 0) {
            this.state = 1;
            return;
         }
         // A blocked chase far from the leader picks a random 32 px step to get around the
         // obstacle.
         if(this.blocked && !withinTiles(this.x, this.y, leader.x, leader.y, this.engageRange)) {
            this.setFacingIndex(Util.random(0, 4));
            switch(this.facing) {
            case 1:
               this.moveTowards(this.x, this.y - 32, this.profile.wanderSpeed);
               break;
            case 2:
               this.moveTowards(this.x, this.y + 32, this.profile.wanderSpeed);
               break;
            case 4:
               this.moveTowards(this.x - 32, this.y, this.profile.wanderSpeed);
               break;
            case 8:
               this.moveTowards(this.x + 32, this.y, this.profile.wanderSpeed);
               break;
            default:
               break;
            }
            this.setMode(5);
            return;
         }
         break;
      case 3:
      case 6:
         if(this.animDone) {
            this.facing = this.directionTo(leader.x, leader.y, 4);
            if(!withinTiles(this.x, this.y, leader.x, leader.y, this.engageRange)) {
               this.setMode(1);
               return;
            }
            this.setMode(0);
            return;
         }
         break;
      case 4: {
         ++this.stateCounter;
         // Dying lasts until the animation ends or more than 60 frames pass; then the unit hides
         // and gives experience, and either wakes its slot-0 link or retires (bits 4, 16 and 64)
         // and rolls loot.
         if(!this.animDone && this.stateCounter <= 60) {
            break;
         }
         this.hidden = false;
         this.hide();
         GameCanvas.addExperience(this.computeExp());
         Unit linked;
         if((linked = this.getLinked(0)) != null) {
            linked.activate();
            return;
         }
         this.setState(84, true);
         this.dropLoot(this.profile);
         if(this.type == 14 && this.owner != null) {
            // A dead minion frees a summon slot for its boss.
            --this.owner.summonCount;
         }
         break;
      }
      case 5:
         if(this.stuck && this.restCounter++ > 20) {
            this.restCounter = 0;
            this.stuck = false;
         }

         this.checkArrived();
         // A blocked patrol with the leader in sight stops, marks the enemy stuck and goes idle.
         if(this.blocked && withinTiles(this.x, this.y, leader.x, leader.y, this.profile.sightRange)) {
            this.arrived = true;
            this.stuck = true;
            this.setMode(1);
            return;
         }

         if(this.arrived) {
            if(!withinTiles(this.x, this.y, leader.x, leader.y, this.profile.sightRange)) {
               // In patrol mode 0, finishing a leg out of sight reverses dir, so the enemy walks
               // back and forth.
               switch(this.patrolMode) {
               case 0:
                  switch(this.dir) {
                  case 1:
                     this.dir = FACING_DOWN;
                     break;
                  case 2:
                     this.dir = FACING_UP;
                     break;
                  case 4:
                     this.dir = FACING_RIGHT;
                     break;
                  case 8:
                     this.dir = FACING_LEFT;
                     break;
                  default:
                     break;
                  }
                  this.facing = this.dir;
                  break;
               default:
                  break;
               }
            }
            this.setMode(1);
            return;
         }

         // In sight, it moves to a point attackRange tiles from the leader on the side given by
         // dir: dir 1 (up) with attackRange 2 aims 32 px below the leader.
         if(withinTiles(this.x, this.y, leader.x, leader.y, this.profile.sightRange) && !this.stuck) {
            this.facing = this.directionTo(leader.x, leader.y, 4);
            int destX = leader.x;
            int destY = leader.y;
            switch(this.dir) {
            case 1:
               destY += this.profile.attackRange << 4;
               break;
            case 2:
               destY -= this.profile.attackRange << 4;
               break;
            case 4:
               destX += this.profile.attackRange << 4;
               break;
            case 8:
               destX -= this.profile.attackRange << 4;
               break;
            default:
               break;
            }
            this.moveTowards(destX, destY, this.moveSpeedAI);
            this.setMode(2);
            return;
         }
         break;
      default:
         break;
      }
   }

   private void updateEnemy() {
      this.updateEnemyAi();
   }

   /**
    * Enemy animations come in blocks of four facings: 0 idle, 4 walk, 8 attack and 12 hit, with
    * animation 16 for death.
    */
   private void setEnemyState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 3:
         this.hitUnitCount = 0;
         this.moveY = 0;
         this.moveX = 0;
         this.setAction(dirIndex(this.facing, 8, 4), true);
         break;
      case 4:
         this.stateCounter = 0;
         this.setAction(16, true);
         this.moveY = 0;
         this.moveX = 0;
         this.hidden = false;
         break;
      case 5:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 6:
         this.setAction(dirIndex(this.facing, 12, 4), true);
         this.hidden = false;
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * Stage 0 acts as a normal enemy. Below 3/4 hp the boss enrages into stage 1, which clears
    * hitUnitCount every frame so its attacks can hit every frame. Once waitCounter passes 120 it
    * shows a warning and enters mode 10.
    */
   private void updateBossA() {
      if(this.hp <= 0 && this.state != 4) {
         this.die();
         return;
      }
      if(this.hp < this.hpMax * 3 / 4) {
         this.enrage(1);
      }
      if(this.hasStatus(1)) {
         this.stateCounter = 0;
         this.skillCounter = 0;
         this.chaseCounter = 0;
         this.restCounter = 0;
         this.setMode(0);
         return;
      }

      switch(this.stage) {
      case 0:
         this.updateEnemyAi();
         return;
      case 1:
         this.hitUnitCount = 0;
         if(this.waitCounter++ > 120 && this.state != 9) {
            this.facing = this.directionTo(leader.x, leader.y, 4);
            this.setMode(10);
            this.waitCounter = 0;
            this.summonCount = 0;
            spawnEffect(this, 99, this.x, this.y, 0);
            return;
         }

         switch(this.state) {
         case 0:
            if(withinTiles(this.x, this.y, leader.x, leader.y, this.engageRange)) {
               if(this.stateCounter++ % this.attackDelay == 0) {
                  this.facing = this.directionTo(leader.x, leader.y, 4);
                  this.setMode(9);
                  return;
               }
               return;
            }
            this.facing = this.directionTo(leader.x, leader.y, 4);
            this.moveTowards(leader.x, leader.y, this.moveSpeedAI);
            this.setMode(2);
            return;
         case 9:
            if(this.frame == 8) {
               // At frame 8 of the attack a type-18 projectile is spawned in the boss's facing.
               spawnEffect(this, 18, this.x, this.y, dirIndex(this.facing, 0, 4));
            }
            if(this.animDone) {
               this.setMode(0);
               return;
            }
            return;
         case 10:
            // The barrage fires every 6 ticks while no warning is showing, with pattern and
            // distance both equal to summonCount: 1 puts four diagonal hits 25 px away, 2 four
            // straight ones at 50 px, 3 all eight at 75 px, and then the barrage ends.
            if(this.tickCounter++ % 6 == 0 && !GameCanvas.warningActive) {
               ++this.summonCount;
               spawnPattern(this, 25, 25, this.summonCount, 23, 0, this.summonCount);
               GameCanvas.triggerShake();
            }
            if(this.summonCount > 2) {
               this.summonCount = 0;
               this.tickCounter = 0;
               this.setMode(0);
               return;
            }
            return;
         default:
            this.updateEnemyAi();
            return;
         }
      default:
         break;
      }
   }

   /**
    * Pattern 1 spawns on the four diagonals, pattern 2 on the four axes and any other value on all
    * eight, each stepX and stepY times distance from the owner.
    */
   private static void spawnPattern(Unit owner, int stepX, int stepY, int distance, int effectType, int animIndex, int pattern) {
      switch(pattern) {
      case 1:
         spawnEffect(owner, effectType, owner.x - stepX * distance, owner.y - stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x + stepX * distance, owner.y + stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x + stepX * distance, owner.y - stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x - stepX * distance, owner.y + stepY * distance, animIndex);
         return;
      case 2:
         spawnEffect(owner, effectType, owner.x, owner.y - stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x, owner.y + stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x + stepX * distance, owner.y, animIndex);
         spawnEffect(owner, effectType, owner.x - stepX * distance, owner.y, animIndex);
         return;
      default:
         spawnEffect(owner, effectType, owner.x - stepX * distance, owner.y - stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x + stepX * distance, owner.y + stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x + stepX * distance, owner.y - stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x - stepX * distance, owner.y + stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x, owner.y - stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x, owner.y + stepY * distance, animIndex);
         spawnEffect(owner, effectType, owner.x + stepX * distance, owner.y, animIndex);
         spawnEffect(owner, effectType, owner.x - stepX * distance, owner.y, animIndex);
         return;
      }
   }

   private void updateBossC() {
      if(this.hp <= 0 && this.state != 4) {
         this.die();
         return;
      }
      if(this.hp < this.hpMax * 3 / 4) {
         this.enrage(1);
      }
      if(this.hasStatus(1)) {
         this.stateCounter = 0;
         this.skillCounter = 0;
         this.chaseCounter = 0;
         this.restCounter = 0;
         this.setMode(0);
         return;
      }

      switch(this.stage) {
      case 0:
         this.updateEnemyAi();
         return;
      case 1:
         this.hitUnitCount = 0;
         // Boss C rolls a barrage pattern, shows the warning and cannot be hit until the barrage
         // ends after more than eight waves.
         if(this.waitCounter++ > 120 && this.state != 9) {
            this.facing = this.directionTo(leader.x, leader.y, 4);
            this.setMode(10);
            this.variant = Util.random(0, 2);
            this.waitCounter = 0;
            this.summonCount = 0;
            spawnEffect(this, 99, this.x, this.y, 0);
            this.setCombatFlag(16, true);
            return;
         }

         switch(this.state) {
         case 0:
            if(withinTiles(this.x, this.y, leader.x, leader.y, this.engageRange)) {
               if(this.stateCounter++ % this.attackDelay == 0) {
                  this.facing = this.directionTo(leader.x, leader.y, 4);
                  this.setMode(9);
                  return;
               }
               return;
            }
            this.facing = this.directionTo(leader.x, leader.y, 4);
            this.moveTowards(leader.x, leader.y, this.moveSpeedAI);
            this.setMode(2);
            return;
         case 9:
            if(this.frame == 6) {
               spawnEffect(this, 21, this.x, this.y, dirIndex(this.facing, 0, 4));
            }
            if(this.animDone) {
               this.setMode(0);
               return;
            }
            return;
         case 10:
            if(this.tickCounter++ % 4 == 0 && !GameCanvas.warningActive) {
               ++this.summonCount;
               spawnPattern(this, 20, 20, this.summonCount, 21, 4, this.variant);
               GameCanvas.triggerShake();
            }
            if(this.summonCount > 8) {
               this.summonCount = 0;
               this.tickCounter = 0;
               this.setMode(0);
               this.setCombatFlag(16, false);
               return;
            }
            return;
         default:
            this.updateEnemyAi();
            return;
         }
      default:
         break;
      }
   }

   private void updateBossB() {
      if(this.hp <= 0 && this.state != 4) {
         this.die();
         return;
      }
      if(this.hp < this.hpMax * 3 / 4) {
         this.enrage(1);
      }
      if(this.hasStatus(1)) {
         this.stateCounter = 0;
         this.skillCounter = 0;
         this.chaseCounter = 0;
         this.restCounter = 0;
         this.setMode(0);
         return;
      }

      // Boss B clears its hit list every frame in both stages, so its attacks can land on every
      // frame.
      this.hitUnitCount = 0;
      switch(this.stage) {
      case 0:
         this.updateEnemyAi();
         return;
      case 1:
         // Every 160 frames or so, once its animation has finished, it winds up (mode 9) and then
         // picks the targeted or the scattered strike at random.
         if(this.waitCounter++ > 160 && this.animDone) {
            this.waitCounter = 0;
            this.facing = this.directionTo(leader.x, leader.y, 4);
            this.setMode(9);
            return;
         }

         switch(this.state) {
         case 9:
            if(this.animDone) {
               this.summonCount = 0;
               if(Util.random(0, 1) == 0) {
                  this.setMode(10);
                  return;
               }
               this.setMode(12);
               return;
            }
            break;
         case 10:
            // Eight type-19 strikes land on the leader's position every 8 ticks, after which the
            // boss weakens (mode 11).
            if(this.tickCounter++ % 8 == 0) {
               spawnEffect(this, 19, leader.x, leader.y, 1);
               ++this.summonCount;
            }
            if(this.summonCount >= 8) {
               this.tickCounter = 0;
               GameCanvas.showToast(new StringBuffer().append(this.profile.name).append("\u53d8\u5f97\u865a\u5f31\u4e86").toString(), 2);
               this.setMode(11);
               return;
            }
            break;
         case 11:
            // While weak it heals hpMax / 100 on every 10th tick for ticks 0 to 50, six heals:
            // hpMax 5000 recovers 300.
            if(this.tickCounter % 10 == 0) {
               this.heal(this.hpMax / 100);
            }
            if(this.tickCounter++ > 50) {
               this.tickCounter = 0;
               this.waitCounter = 0;
               this.setMode(0);
               return;
            }
            break;
         case 12:
            if(this.tickCounter++ % 20 == 0) {
               // Three type-19 strikes land up to 60 px around the leader, one every 20 ticks.
               spawnEffect(this, 19, leader.x + Util.random(-60, 60), leader.y + Util.random(-60, 60), 0);
               ++this.summonCount;
            }
            if(this.summonCount >= 3) {
               this.tickCounter = 0;
               GameCanvas.showToast(new StringBuffer().append(this.profile.name).append("\u53d8\u5f97\u865a\u5f31\u4e86").toString(), 2);
               this.setMode(11);
               return;
            }
            break;
         default:
            this.updateEnemyAi();
            break;
         }
         break;
      default:
         break;
      }
   }

   private void updateBossD() {
      if(this.hp <= 0 && this.state != 4) {
         this.die();
         return;
      }
      this.hitUnitCount = 0;
      if(this.hp < this.hpMax * 3 / 4) {
         this.enrage(1);
      }
      if(this.hasStatus(1)) {
         this.stateCounter = 0;
         this.skillCounter = 0;
         this.chaseCounter = 0;
         this.restCounter = 0;
         this.setMode(0);
         return;
      }

      switch(this.stage) {
      case 0:
         this.updateEnemyAi();
         return;
      case 1:
         // Boss D becomes unhittable during its mode-9 wind-up; when that ends it drops two
         // type-20 strikes near the leader, the first offset in -60..0 and the second in -30..30
         // on each axis.
         if(this.waitCounter++ > 120 && this.animDone) {
            this.facing = this.directionTo(leader.x, leader.y, 4);
            this.waitCounter = 0;
            this.setMode(9);
            this.setCombatFlag(16, true);
            return;
         }
         // More than 200 ticks with fewer than two live minions makes it summon one type-14 minion
         // at the end of mode 10.
         if(this.tickCounter++ > 200 && this.summonCount < 2) {
            this.tickCounter = 0;
            this.setCombatFlag(16, true);
            this.setMode(10);
            return;
         }

         switch(this.state) {
         case 9:
            if(this.animDone) {
               for(int i = 0; i < 2; ++i) {
                  int offsetX = Util.random(-60 + i * 60 / 2, i * 60 / 2);
                  int offsetY = Util.random(-60 + i * 60 / 2, i * 60 / 2);
                  spawnEffect(this, 20, leader.x + offsetX, leader.y + offsetY, 0);
               }
               this.setMode(0);
               this.waitCounter = 0;
               this.setCombatFlag(16, false);
               return;
            }
            return;
         case 10:
            if(this.animDone) {
               if(this.summonCount < 2) {
                  spawnEffect(this, 14, this.x, this.y, 0);
                  ++this.summonCount;
               }
               this.setCombatFlag(16, false);
               this.setMode(0);
               return;
            }
            return;
         case 11:
            return;
         default:
            this.updateEnemyAi();
            return;
         }
      default:
         break;
      }
   }

   private void updateBossE() {
      if(this.hp <= 0 && this.state != 4) {
         this.die();
         return;
      }
      if(this.hasStatus(1)) {
         this.stateCounter = 0;
         this.skillCounter = 0;
         this.chaseCounter = 0;
         this.restCounter = 0;
         this.setMode(1);
         return;
      }
      // Below half hp, every 200 frames the boss shows a warning and heals in mode 11;
      // stateCounter only counts while hp is below half.
      if(this.hp < this.hpMax / 2 && this.stateCounter++ > 200) {
         this.setMode(11);
         this.stateCounter = 0;
         spawnEffect(this, 99, this.x, this.y - 20, 0);
         return;
      }

      switch(this.state) {
      case 0:
      case 1:
         // Boss E attacks whenever the leader is in sight, choosing the barrage (10) or the volley
         // (9) at random.
         if(withinTiles(this.x, this.y, leader.x, leader.y, this.profile.sightRange)) {
            if(Util.random(0, 2) == 0) {
               this.setMode(10);
               return;
            }
            this.setMode(9);
            return;
         }
         break;
      case 2:
         if(this.animDone) {
            this.setMode(1);
            return;
         }
         break;
      case 4:
         if(this.animDone) {
            this.hidden = false;
            this.hide();
            GameCanvas.addExperience(this.computeExp());
            Unit linked;
            if((linked = this.getLinked(0)) != null) {
               linked.activate();
               return;
            }
            this.setState(84, true);
            this.dropLoot(this.profile);
         }
         break;
      case 5:
         if(this.animDone) {
            // After each attack it teleports to one of four fixed map points and plays mode 2.
            int[][] points = new int[][]{{130, 145}, {169, 207}, {243, 171}, {335, 147}};
            int pick = Util.random(0, points.length - 1);
            this.x = points[pick][0];
            this.y = points[pick][1];
            this.setMode(2);
            return;
         }
         break;
      case 9:
         ++this.skillCounter;
         // Every 4th frame for 120 frames a type-26 unit launches from above the boss, about 30 in
         // all.
         if(this.skillCounter % 4 == 0) {
            ++this.summonCount;
            spawnEffect(this, 26, this.x - 14, this.y - 68, 0);
         }
         if(this.skillCounter > 120) {
            this.skillCounter = 0;
            this.setMode(5);
            return;
         }
         break;
      case 10:
         ++this.skillCounter;
         if(this.skillCounter % 10 == 0) {
            spawnPattern(this, 20, 20, Util.random(2, 3), 22, 0, Util.random(0, 2));
            GameCanvas.triggerShake();
         }
         if(this.skillCounter > 120) {
            this.skillCounter = 0;
            this.setMode(5);
            return;
         }
         break;
      case 11:
         // Heals hpMax / 80 on chaseCounter 0, 10 and so on up to 80, nine heals in all.
         if(this.chaseCounter++ % 10 == 0) {
            this.heal(this.hpMax / 80);
         }
         if(this.chaseCounter > 80) {
            this.chaseCounter = 0;
            this.setMode(5);
            return;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Clears the hit list every 6 frames so a lingering strike hits again, and retires the
    * projectile when its animation ends; types 19 and 20 shake the screen at frame 6.
    */
   private void updateProjectile() {
      if(this.stateCounter++ % 6 == 0) {
         this.hitUnitCount = 0;
      }
      if(this.animDone) {
         this.setState(80, true);
      }
      if(this.type == 20 && this.frame == 6) {
         GameCanvas.triggerShake();
         return;
      }
      if(this.type == 19 && this.frame == 6) {
         GameCanvas.triggerShake();
      }
   }

   /**
    * The aura follows the leader for 300 frames; the timer is the shared GameCanvas.auraTimer.
    */
   private void updateAura() {
      ++GameCanvas.auraTimer;
      if(GameCanvas.auraTimer > 300) {
         GameCanvas.auraTimer = 0;
         this.setState(80, true);
      }
      this.x = leader.x;
      this.y = leader.y;
   }

   /**
    * Like the enemy setter, with mode 9 a pushing, unpushable lunge and mode 10 the barrage pose
    * on animation 16.
    */
   private void setBossAState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setCombatFlag(2, true);
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 3:
         this.hitUnitCount = 0;
         this.moveY = 0;
         this.moveX = 0;
         this.setKnock(6, 2);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 8, 4), true);
         break;
      case 4:
         this.stateCounter = 0;
         this.setAction(16, true);
         this.moveY = 0;
         this.moveX = 0;
         this.hidden = false;
         break;
      case 5:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 6:
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.hidden = false;
         break;
      case 9:
         this.hitUnitCount = 0;
         this.setKnock(8, 2);
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(1, true);
         this.setCombatFlag(2, false);
         this.setAction(dirIndex(this.facing, 12, 4), true);
         this.hidden = false;
         break;
      case 10:
         this.moveY = 0;
         this.moveX = 0;
         this.setAction(16, true);
         this.hidden = false;
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * Boss B uses fixed animations for its special modes: 12 wind-up, 13 strikes, 14 weak and 15
    * death.
    */
   private void setBossBState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setCombatFlag(2, true);
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 3:
         this.hitUnitCount = 0;
         this.moveY = 0;
         this.moveX = 0;
         this.setKnock(6, 2);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 8, 4), true);
         break;
      case 4:
         this.stateCounter = 0;
         this.setAction(15, true);
         this.moveY = 0;
         this.moveX = 0;
         this.hidden = false;
         break;
      case 5:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 6:
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.hidden = false;
         break;
      case 9:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(12, true);
         this.hidden = false;
         break;
      case 10:
      case 12:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(13, true);
         this.hidden = false;
         break;
      case 11:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(14, true);
         this.hidden = false;
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * Boss D's attack picks at random between a heavy swing with knockback 8 and a dashing swing.
    */
   private void setBossDState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setKnock(0, 0);
         this.setCombatFlag(2, true);
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 3: {
         this.hitUnitCount = 0;
         this.moveY = 0;
         this.moveX = 0;
         if(Util.random(0, 4) == 0) {
            this.setKnock(8, 2);
            this.setAction(dirIndex(this.facing, 12, 4), true);
         } else {
            this.dash(this.facing, 4, 2);
            this.setAction(dirIndex(this.facing, 8, 4), true);
         }
         this.setCombatFlag(1, true);
         break;
      }
      case 4:
         this.stateCounter = 0;
         this.setAction(19, true);
         this.moveY = 0;
         this.moveX = 0;
         this.hidden = false;
         break;
      case 5:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 9:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(16, true);
         this.hidden = false;
         break;
      case 10:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(17, true);
         this.hidden = false;
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * Boss E uses fixed animations 0 to 5 and turns hittable again on modes 0 and 5.
    */
   private void setBossEState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setKnock(0, 0);
         this.setCombatFlag(2, true);
         this.setCombatFlag(16, false);
         this.setAction(0, true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(0, true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(3, true);
         break;
      case 4:
         this.stateCounter = 0;
         this.setAction(5, true);
         this.moveY = 0;
         this.moveX = 0;
         this.hidden = false;
         break;
      case 5:
         this.setKnock(0, 0);
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(16, false);
         this.setAction(4, true);
         break;
      case 9:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(1, true);
         this.hidden = false;
         break;
      case 10:
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(2, true);
         this.hidden = false;
         break;
      case 11:
         this.moveY = 0;
         this.moveX = 0;
         this.setAction(5, true);
         this.hidden = false;
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * Boss C's barrage mode 10 uses animation 12, its death animation too.
    */
   private void setBossCState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setCombatFlag(2, true);
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 3:
         this.hitUnitCount = 0;
         this.moveY = 0;
         this.moveX = 0;
         this.setKnock(6, 2);
         this.setCombatFlag(1, true);
         this.setAction(dirIndex(this.facing, 8, 4), true);
         break;
      case 4:
         this.stateCounter = 0;
         this.setAction(12, true);
         this.moveY = 0;
         this.moveX = 0;
         this.hidden = false;
         break;
      case 5:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 9:
         this.hitUnitCount = 0;
         this.setKnock(8, 2);
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(1, true);
         this.setCombatFlag(2, false);
         this.setAction(dirIndex(this.facing, 8, 4), true);
         this.hidden = false;
         break;
      case 10:
         this.hitUnitCount = 0;
         this.setKnock(8, 2);
         this.moveY = 0;
         this.moveX = 0;
         this.setCombatFlag(2, false);
         this.setAction(12, true);
         this.hidden = false;
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * A swipe hits first and then clears its list every third frame; it is removed after about 40
    * frames.
    */
   private void updateSwipe() {
      this.checkAttacks();
      if(this.frame % 3 == 0) {
         this.hitUnitCount = 0;
      }
      if(this.stateCounter++ > 40) {
         this.remove();
      }
   }

   /**
    * Ending the warning clears warningActive, which lets boss barrages run.
    */
   private void updateWarning() {
      if(this.animDone) {
         GameCanvas.warningActive = false;
         this.remove();
      }
   }

   private void initEffect() {
      this.depthOffset = 100;
   }

   private void updateEffect() {
      this.checkAttacks();
      if(this.animDone) {
         this.remove();
      }
   }

   private void initArcher() {
      this.hp = 100;
      this.facing = dirLookup(this.getAnimation(), 4);
      this.setMode(1);
      this.setCombatFlag(2, true);
   }

   /**
    * Archer death uses animation 17 instead of 16.
    */
   private void setArcherState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 3:
         this.hitUnitCount = 0;
         this.moveY = 0;
         this.moveX = 0;
         this.setAction(dirIndex(this.facing, 8, 4), true);
         break;
      case 4:
         this.stateCounter = 0;
         this.setAction(17, true);
         this.moveY = 0;
         this.moveX = 0;
         this.hidden = false;
         break;
      case 5:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 6:
         this.setAction(dirIndex(this.facing, 12, 4), true);
         this.hidden = false;
         break;
      default:
         break;
      }
      this.state = state;
   }

   private void initShooter() {
      this.patrolMode = this.params[3];
      this.patrolDistance = this.params[4];
      this.hp = 100;
      this.facing = dirLookup(this.getAnimation(), 4);
      this.setMode(1);
      this.setCombatFlag(2, true);
   }

   private void setShooterState(int state) {
      this.setState(1, false);
      switch(state) {
      case 0:
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 1:
         this.hidden = false;
         this.setAction(dirIndex(this.facing, 0, 4), true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 2:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      case 3:
         this.hitUnitCount = 0;
         this.moveY = 0;
         this.moveX = 0;
         this.setAction(dirIndex(this.facing, 8, 4), true);
         break;
      case 4:
         this.setAction(16, true);
         this.moveY = 0;
         this.moveX = 0;
         break;
      case 5:
         this.setAction(dirIndex(this.facing, 4, 4), true);
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * Fires when the attack animation has finished; in the same update updateEnemyAi sees animDone
    * and leaves mode 3, so each attack fires once.
    */
   private void updateShooter() {
      switch(this.state) {
      case 3:
         if(this.animDone) {
            fireBullet(this, this.x, this.y - 10, leader.x, leader.y);
         }
         break;
      default:
         break;
      }
      this.updateEnemyAi();
   }

   /**
    * Reuses bulletPool as a ring: the index advances before use and wraps at the pool size. The
    * bullet flies at 8 px per frame with an 8-way facing and fights with its owner's stats.
    * Bullets from owner type 16 get depthOffset 50.
    */
   private static void fireBullet(Unit owner, int x, int y, int targetX, int targetY) {
      ++GameCanvas.bulletIndex;
      if(GameCanvas.bulletIndex >= GameCanvas.bulletPool.size()) {
         GameCanvas.bulletIndex = 0;
      }

      Unit bullet;
      if((bullet = (Unit)GameCanvas.bulletPool.elementAt(GameCanvas.bulletIndex)) != null) {
         bullet.stateCounter = 0;
         bullet.hitUnitCount = 0;
         bullet.setState(16, false);
         bullet.x = x;
         bullet.y = y;
         bullet.moveTowards(targetX, targetY, 8);
         bullet.facing = bullet.directionTo(targetX, targetY, 8);
         bullet.setMode(2);
         bullet.setCombatFlag(1, true);
         bullet.owner = owner;
         if(owner.type == 16) {
            bullet.depthOffset = 50;
         } else {
            bullet.depthOffset = 0;
         }
         GameCanvas.bulletPool.setElementAt(bullet, GameCanvas.bulletIndex);
      }
   }

   /**
    * Places a pooled type-68 shot at x, y with its owner; the cannon passes the leader's position.
    * The shot has no motion and ends with its animation.
    */
   private static void fireShot(Unit owner, int x, int y) {
      ++GameCanvas.shotIndex;
      if(GameCanvas.shotIndex >= GameCanvas.shotPool.size()) {
         GameCanvas.shotIndex = 0;
      }

      Unit shot;
      if((shot = (Unit)GameCanvas.shotPool.elementAt(GameCanvas.shotIndex)) != null) {
         shot.stateCounter = 0;
         shot.hitUnitCount = 0;
         shot.setState(16, false);
         shot.x = x;
         shot.y = y;
         shot.owner = owner;
         GameCanvas.shotPool.setElementAt(shot, GameCanvas.shotIndex);
      }
   }

   /**
    * tileMode 2 keeps handleTile from snapping this unit's motion; the bullet starts at -99, -99.
    */
   private void initBullet() {
      this.stateCounter = 0;
      this.tileMode = 2;
      this.x = -99;
      this.y = -99;
   }

   /**
    * Straight facings use animations 0 to 3 through dirIndex; the diagonals 5, 6, 9 and 10 use 4,
    * 5, 6 and 7.
    */
   private void setBulletState(int state) {
      switch(state) {
      case 2:
         switch(this.facing) {
         case 1:
         case 2:
         case 4:
         case 8:
            this.setAction(dirIndex(this.facing, 0, 4), true);
            break;
         case 5:
            this.setAction(4, true);
            break;
         case 6:
            this.setAction(5, true);
            break;
         case 9:
            this.setAction(6, true);
            break;
         case 10:
            this.setAction(7, true);
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * An active bullet (state 2) lasts until stateCounter passes 30. A bullet that lands a hit is
    * put in mode 4 by takeHit. Either way it ends by setting state 16.
    */
   private void updateBullet() {
      switch(this.state) {
      case 2:
         if(this.stateCounter++ > 30) {
            break;
         }
         return;
      case 4:
         break;
      default:
         return;
      }
      this.setState(16, true);
   }

   /**
    * A falling unit retires (bits 16 and 64) once it leaves the screen.
    */
   private void updateFalling() {
      if(this.isOffscreen()) {
         this.setState(80, true);
      }
   }

   private void initTurret() {
      this.setMode(1);
   }

   /**
    * Mode 3 changes no animation; updateTurret fires and returns to mode 1 on the next frame.
    */
   private void setTurretState(int state) {
      this.setState(1, false);
      switch(state) {
      case 1:
         this.hidden = false;
         this.setAction(0, true);
         this.moveY = 0;
         this.moveX = 0;
         this.stateCounter = 0;
         break;
      case 3:
         this.skillCounter = 0;
         break;
      case 4:
         this.setAction(3, true);
         break;
      case 6:
         this.setAction(2, true);
         break;
      default:
         break;
      }
      this.state = state;
   }

   /**
    * The turret fires from 50 px above itself at the leader's current position once the leader is
    * within 10 tiles and more than 20 frames have passed.
    */
   private void updateTurret() {
      switch(this.state) {
      case 1:
         if(withinTiles(this.x, this.y, leader.x, leader.y, 10) && this.stateCounter++ > 20) {
            this.setMode(3);
            return;
         }
         break;
      case 3:
         fireBullet(this, this.x, this.y - 50, leader.x, leader.y);
         this.setMode(1);
         return;
      case 4:
         if(this.animDone) {
            this.hide();
            GameCanvas.addExperience(this.computeExp());
            this.dropLoot(this.profile);
         }
         break;
      case 6:
         if(this.animDone) {
            this.setMode(1);
            return;
         }
         break;
      default:
         break;
      }
   }

   private void initCannon() {
      this.hpMax = 200;
      this.setMode(1);
   }

   /**
    * The cannon turns to the leader's side each frame and fires more than 30 frames apart within
    * 11 tiles, when its attack animation ends.
    */
   private void updateCannon() {
      switch(this.state) {
      case 1:
         this.facing = this.faceTowardsX(leader.x);
         if(withinTiles(this.x, this.y, leader.x, leader.y, 11) && this.stateCounter++ > 30) {
            this.stateCounter = 0;
            this.setMode(3);
            return;
         }
         break;
      case 3:
         this.facing = this.faceTowardsX(leader.x);
         if(this.animDone) {
            fireShot(this, leader.x, leader.y);
            this.setMode(1);
            return;
         }
         break;
      case 4:
         if(this.animDone) {
            this.hide();
            GameCanvas.addExperience(this.computeExp());
            return;
         }
         break;
      case 6:
         if(this.animDone) {
            this.setMode(1);
         }
         break;
      default:
         break;
      }
   }

   private void setCannonState(int state) {
      switch(state) {
      case 1:
         this.setAction(0, true);
         break;
      case 3:
         this.setAction(1, true);
         break;
      case 4:
         this.setAction(3, true);
         break;
      case 6:
         this.setAction(2, true);
         break;
      default:
         break;
      }
      this.state = state;
   }

   private void updateShot() {
      if(this.animDone) {
         this.setState(16, true);
      }
   }

   /**
    * activate after init clears the pooled unit's dormant bits, since type 64 has no activation of
    * its own. Position and dropId are set afterwards.
    */
   private static void spawnPickup(int dropId, int animIndex, int x, int y) {
      Unit pickup;
      if((pickup = GameCanvas.spawnObject(64, 0)) != null) {
         pickup.init();
         pickup.activate();
         pickup.x = x;
         pickup.y = y;
         pickup.dropId = dropId;
         pickup.setAction(animIndex, true);
      }
   }

   /**
    * Pickups cannot be hit.
    */
   private void initPickup() {
      this.setCombatFlag(16, true);
   }

   /**
    * blocked doubles as a latch so one overlap collects only once. dropId 0 is gold:
    * Util.random(GameCanvas.mapMode/3 + 1, GameCanvas.mapMode/3 + 4), at least 1, tripled with
    * GameCanvas.boughtPass; mapMode 6 gives 3..6. Otherwise dropId n means
    * GameCanvas.quickSlots[n - 1]. An inventory item that cannot be added stays on the ground.
    */
   private void updatePickup() {
      if(this.overlaps(this.getBounds(this.hasState(1)), leader.getBounds(this.hasState(1))) && !this.blocked) {
         this.blocked = true;
         if(this.dropId == 0) {
            int amount;
            if((amount = Util.random(GameCanvas.mapMode / 3 + 1, GameCanvas.mapMode / 3 + 4)) < 1) {
               amount = 1;
            }
            if(GameCanvas.boughtPass) {
               amount *= 3;
            }
            GameCanvas.gold += amount;
            GameCanvas.showToast(new StringBuffer().append("\u83b7\u5f97\u91d1\u5e01").append(amount).toString(), 3);
            this.remove();
         } else {
            Item item;
            switch((item = GameCanvas.quickSlots[this.dropId - 1]).info.category) {
            case 3:
               // Category 3 items go to activeSprites, where updateQuestTrigger looks for them,
               // and category 4 items go to armorList.
               GameCanvas.activeSprites.addElement(item);
               this.remove();
               break;
            case 4:
               GameCanvas.armorList.addElement(item);
               this.remove();
               break;
            default:
               if(GameCanvas.addItem(item, 1)) {
                  GameCanvas.showToast(new StringBuffer().append("\u83b7\u5f97").append(item.info.name).toString(), 3);
                  this.remove();
               }
               break;
            }
         }
      } else {
         this.blocked = false;
      }

      // After 100 frames the pickup blinks every second frame and is removed after 120.
      ++this.stateCounter;
      if(this.stateCounter > 100 && this.stateCounter % 2 == 0) {
         this.hidden = !this.hidden;
         if(this.stateCounter > 120) {
            this.remove();
         }
      }
   }

   /**
    * Opens the choice menu (GameCanvas.state 44, menu 14); the choice fires its linked unit.
    */
   private void openMenu() {
      // params hold string ids for the title (slot 1) and options (slots 2, 4, 6, 8), and the link
      // for each option in the following slot.
      String title = GameCanvas.getString(this.params[1]);
      String[] options = new String[]{GameCanvas.getString(this.params[2]), GameCanvas.getString(this.params[4]), GameCanvas.getString(this.params[6]), GameCanvas.getString(this.params[8])};
      menuChoices = new Unit[]{this.getLinked(3), this.getLinked(5), this.getLinked(7), this.getLinked(9)};
      GameCanvas.state = 44;
      GameCanvas.actionStack.push(new OptionDialog(new Cursor(options.length, options.length, true), options, title, 160, 120, 160, 16, 6, 14, 9));
   }

   /**
    * Hides itself once GameCanvas.state leaves 44.
    */
   private void updateMenu() {
      if(GameCanvas.state != 44) {
         this.hide();
      }
   }

   /**
    * Rises 3 px per frame in z and is removed after about a dozen frames.
    */
   private void initRiser() {
      this.stateCounter = 0;
      this.moveZ = -3;
   }

   private void updateRiser() {
      if(this.stateCounter++ > 10) {
         this.remove();
      }
   }

   /**
    * Drifts up 3 px per frame in y and is removed after about a dozen frames.
    */
   private void initFloater() {
      this.stateCounter = 0;
      this.moveY = -3;
   }

   private void updateFloater() {
      if(this.stateCounter++ > 10) {
         this.remove();
      }
   }
}
