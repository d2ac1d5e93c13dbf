/*
 * Runs every enemy, pickup, shot and scripted level object as one class that switches on an
 * integer kind, with 16.16 fixed-point positions and velocities (65536 is one pixel). setKind
 * picks the sprite, hit points and starting velocity for a kind. step drives non-shot actors each
 * tick through per-kind routines, while updateAi moves shots and blasts and tests them against
 * tiles, enemy shots and the player. onHit is the shared damage path: it spends hitPoints one
 * per hit and, on death, swaps in a death frame, sets phase 1, adds score and plays a sound. phase
 * orders each actor's life (0 active, 1 dying, 3 wreck, 4 falling, 2 finished), and paint advances
 * animations by storing back the frame index that each Frame.draw returns.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor
{
  /**
   * Unit step per direction index, x then y with y growing downward: 0 is left, 2 up, 4 right, 6
   * down, and odd indices are the diagonals between them; setKind scales a row by a shot speed.
   */
  private static int[][] offsets = { { -1, 0 }, { -1, -1 }, { 0, -1 }, { 1, -1 }, { 1, 0 }, { 1, 1 }, { 0, 1 }, { -1, 1 } };

  /**
   * One row per updateWalker variant (0 for kind 2, 1 for kind 13): columns 0 to 4 are the sprite
   * for directions 0 to 4, column 5 the walk speed in 16.16 (45.0 and 30.0), 6 the gap between
   * shot attempts, 7 the shots per burst, 8 the pause after a burst, and 9 the kind of shot
   * spawned.
   */
  private static int[][] actionTable = { { 2, 3, 4, 5, 6, 2949120, 10, 3, 60, 25 }, { 40, 41, 42, 46, 45, 1966080, 10, 2, 60, 28 } };

  /**
   * Wreck sprite per kind, shown after the death animation; -1 means the actor finishes instead of
   * leaving remains. paint also caches the entry as wreckFrame while the actor is dying.
   */
  private static int[] wreckSprites = { -1, 103, 12, -1, 53, -1, 114, -1, 18, -1, -1, 109, 85, 50, 114 };

  /**
   * Pose sprites for kind 8 by direction 0 to 4, the range updateTurret clamps its facing into.
   */
  private static int[] headSprites = { 13, 14, 15, 16, 17 };

  /**
   * Pose sprites for kind 11 by direction 0 to 4, used the same way as headSprites.
   */
  private static int[] bodySprites = { 104, 105, 106, 107, 108 };

  /**
   * Shot sprites for kinds 28 and 29, indexed by all eight directions, so a homing shot's image
   * turns each time setKind is called again.
   */
  private static int[] turnSprites = { 34, 35, 28, 29, 30, 31, 32, 33 };

  public int kind;
  /**
   * Life stage: 0 active, 1 playing its death animation, 3 showing a wreck, 4 falling after being
   * shot down, 2 finished. step and updateAi branch on it.
   */
  public int phase;
  /**
   * Anchor in 16.16 world pixels; the drawn and tested box is this plus frame.offsetX/offsetY, and
   * only x is shifted by GameScreen.scrollX on screen.
   */
  public Vector2 pos;
  /**
   * Velocity in 16.16 pixels per time unit, multiplied by GameScreen.TIME_STEP before it is added;
   * updateBurrower instead uses vel.y as a raw per-tick step.
   */
  public Vector2 vel;
  public Frame frame;
  /**
   * Muzzle-flash animation drawn at the frame's attach point while overlayFrame is not negative.
   */
  private Frame overlay;
  /**
   * Animation position passed to Frame.draw and replaced by its return value. onHit sets -1 for
   * the death sequence, and phase 1 ends when paint brings it back to 0.
   */
  private int frameIndex;
  /**
   * Splash animation position (sprite 36), -1 when none is playing; kind 6 reuses it for its
   * off-screen marker.
   */
  private int effectIndex;
  /**
   * Screen row for the splash, taken from the tile row the actor crossed.
   */
  private int effectY;
  /**
   * -1 means no flash; firing sets 0, and paint sets it back to -1 once the flash animation
   * returns to frame 0.
   */
  private int overlayFrame;
  /**
   * Direction index into offsets. Shot code sets it before setKind, because setKind reads it to
   * pick the velocity and the sprite.
   */
  public int dir;
  /**
   * Hit points: onHit subtracts one per hit and kills at zero or below. setKind gives 1 unless the
   * kind sets more.
   */
  private int hitPoints;
  /**
   * Direction before the latest change; the pose code loads a new sprite only when dir differs
   * from it.
   */
  private int prevDir;
  /**
   * Per-kind scratch value: the move-decision countdown for walkers, the state number for the
   * burrower, the flash toggle for the blast, and the per-tick gravity in phase 4.
   */
  private int counter;
  /**
   * Shots left in the current burst for shooters, the toggle count for the blast, and the wait in
   * ticks for the burrower.
   */
  private int cycles;
  /**
   * Countdown to the next shot attempt, jump or retarget, depending on kind.
   */
  private int timer;
  /**
   * Pixel row of the ground line for kinds 3, 7 and 9, found by step; paint clips the sprite below
   * it. -1 until it is found.
   */
  private int groundY;
  /**
   * Cached wreck frame, drawn beneath a dying actor.
   */
  private Frame wreckFrame;
  /**
   * Edge marker for kind 6 while it is still to the right of the view.
   */
  private Frame indicator;
  /**
   * Splash frame, loaded when effectIndex starts and dropped after its last frame.
   */
  private Frame effect;
  /**
   * For kind 12, true while the firing pose still has to be swapped back to an idle pose when its
   * animation ends.
   */
  private boolean restoreIdlePose;
  /**
   * Aim delay for stationary soldiers: set to 10 when a pose is chosen, the shot is fired when it
   * reaches 0, and afterwards it rests at -1.
   */
  private int cooldown;

  /**
   * Fields that setKind does not touch get their defaults first, so a new actor reaches setKind
   * with zero velocity and direction 0.
   */
  public Actor(int type)
  {
    this.cooldown = -1;

    this.phase = 0;
    this.restoreIdlePose = true;

    this.pos = new Vector2(0, 0);

    this.vel = new Vector2(0, 0);

    this.frameIndex = 0;
    this.overlayFrame = -1;
    this.effectIndex = -1;

    this.groundY = -1;

    setKind(type);
  }

  /**
   * Switches the actor to a kind, taking its sprite from GameScreen.spriteSets[0] and its hit
   * points. The frame and animation positions are reset, but pos is kept and vel is only
   * overwritten for kinds 25, 28 and 7. A kind with no case keeps a null frame, which paint then
   * skips.
   */
  public final void setKind(int type)
  {
    this.kind = type;
    this.frame = null;
    this.hitPoints = 1;
    this.frameIndex = 0;
    this.overlayFrame = -1;
    this.effectIndex = -1;

    switch (type) {
    case 20:
      this.frame = GameScreen.spriteSets[0][0];
      break;
    case 21:
      this.frame = GameScreen.spriteSets[0][1];
      break;
    case 9:
      this.effectIndex = -1;
      this.frame = GameScreen.spriteSets[0][26];
      break;
    case 26:
    case 27:
      this.frame = GameScreen.spriteSets[0][19];
      break;
    case 25:
      this.frame = GameScreen.spriteSets[0][20];

      // Kind 25 flies straight at 90 per time unit along offsets[dir]. For example, dir 4 gives
      // (90.0, 0) and dir 1 gives (-90.0, -90.0), because its diagonals are not scaled the way
      // kind 28's are.
      this.vel.x = (offsets[this.dir][0] * 90 * 65536);
      this.vel.y = (offsets[this.dir][1] * 90 * 65536);
      break;
    case 2:
      this.frame = GameScreen.spriteSets[0][11];
      this.hitPoints = 7;

      // Kinds 2 and 13 start facing direction 0; updateWalker recomputes the facing on its first
      // tick.
      this.prevDir = this.dir;
      this.dir = 0;
      break;
    case 13:
      this.frame = GameScreen.spriteSets[0][40];
      this.hitPoints = 4;

      this.prevDir = this.dir;
      this.dir = 0;
      break;
    case 4:
      this.frame = GameScreen.spriteSets[0][52];
      this.hitPoints = 3;
      break;
    case 3:
      this.frame = GameScreen.spriteSets[0][24];
      this.effectIndex = -1;
      // Kind 3 must count down 120 ticks near the player before it leaps; see step.
      this.timer = 120;
      this.hitPoints = 3;
      break;
    case 8:
      this.frame = GameScreen.spriteSets[0][13];
      this.hitPoints = 3;
      break;
    case 11:
      this.frame = GameScreen.spriteSets[0][104];
      this.hitPoints = 3;
      break;
    case 12:
      this.frame = GameScreen.spriteSets[0][76];
      this.hitPoints = 3;

      break;
    case 6:
      this.counter = 0;
      this.cycles = 0;
      this.frame = GameScreen.spriteSets[0][110];
      this.overlay = GameScreen.spriteSets[0][112];
      // Kind 6 survives one plain shot. cycles 0 lets updateStrafer fire exactly one shot.
      this.hitPoints = 2;

      break;
    case 29:
      this.frameIndex = 0;

      // Kind 29 keeps whatever velocity it already has and only its sprite follows dir, which is
      // why updateAi calls setKind(29) after each retarget.
      this.frame = GameScreen.spriteSets[0][turnSprites[this.dir]];
      break;
    case 28:
      this.frameIndex = 0;
      this.vel.x = (this.vel.y = 0);

      // diagonal shots use a scaled speed per axis
      int diagonal = FixedMath.multiply(105 * 65536, FixedMath.SQRT_ONE);

      this.frame = GameScreen.spriteSets[0][turnSprites[this.dir]];
      // Odd directions are diagonals and use the scaled speed on both axes. Even ones use offsets
      // times 105, so dir 2 gives (0, -105.0).
      switch (this.dir) {
      case 1:
        this.vel.x = (-diagonal);
        this.vel.y = (-diagonal);
        break;
      case 3:
        this.vel.x = diagonal;
        this.vel.y = (-diagonal);
        break;
      case 5:
        this.vel.x = diagonal;
        this.vel.y = diagonal;
        break;
      case 7:
        this.vel.x = (-diagonal);
        this.vel.y = diagonal;
        break;
      default:
        this.vel.x = (offsets[this.dir][0] * 105 * 65536);
        this.vel.y = (offsets[this.dir][1] * 105 * 65536);
      }
      break;
    case 7:
      this.frame = GameScreen.spriteSets[0][86];
      this.overlay = GameScreen.spriteSets[0][87];
      this.counter = 0;
      this.cycles = 0;
      this.hitPoints = 2;

      // The burrower's vel.y is a raw step of 2 pixels per tick, used by updateBurrower without
      // timeStep when it rises and sinks.
      this.vel.y = 131072;
      break;
    case 5:
    case 10:
      // Kinds 5 and 10 share a case and differ only in the sprite taken.
      this.frame = GameScreen.spriteSets[0][(type == 5 ? 95 : 55)];
      break;
    case 1:
      this.frame = GameScreen.spriteSets[0][102];
      this.overlay = GameScreen.spriteSets[0][100];
      this.hitPoints = 2;

      break;
    case 15:
      this.frame = GameScreen.spriteSets[0][121];
      break;
    case 16:
      this.frame = GameScreen.spriteSets[0][122];
      break;
    case 14:
      this.frame = GameScreen.spriteSets[0][113];
      break;
    }
  }

  /**
   * Per-tick update for shots and blasts; playerOwned says whether the shot targets enemies or the
   * player. In phase 0 it steers homing shots, moves the shot, finishes it once it leaves the
   * view, then tests tiles and targets. In phase 1 it only waits out the death animation.
   */
  public final void updateAi(boolean playerOwned)
  {
    switch (this.phase) {
    case 0:
      switch (this.kind) {
      case 26:
      case 27:
        // Kinds 26 and 27 accelerate downward under GameScreen.GRAVITY and never steer.
        this.vel.y += GameScreen.GRAVITY;
        break;
      case 29:
        this.timer -= 1;
        // Homing shots re-aim every 10 ticks, not every tick.
        if (this.timer <= 0) {
          this.timer = 10;

          Actor target = null;
          int bestDistance = Integer.MAX_VALUE;
          int dx;
          int dy;
          if (playerOwned) {
            Actor[] sprites = GameScreen.activeSprites;
            // A player shot picks the nearest live actor to the right of the scroll position,
            // skipping kinds 20 and 21. Distances are squared in whole pixels so the products stay
            // within int range.
            for (int idx = GameScreen.activeCount - 1; idx >= 0; idx--) {
              Actor candidate;
              if (((candidate = sprites[idx]) != null) && (candidate.phase == 0) && (candidate.pos.x > GameScreen.scrollX) && (candidate.kind != 20) && (candidate.kind != 21))
              {
                int distX = candidate.pos.x - this.pos.x >> 16;
                int distY = candidate.pos.y - this.pos.y >> 16;
                int distXSq = distX * distX;
                int distYSq = distY * distY;
                if (bestDistance > distXSq + distYSq) {
                  bestDistance = distXSq + distYSq;
                  target = candidate;
                }
              }
            }
            // nothing to home in on: keep the current course
            if (target == null) {
              // This break leaves only the kind switch, so the shot still moves and collides this
              // tick.
              break;
            }
            dx = target.pos.x - this.pos.x;
            dy = target.pos.y - this.pos.y;
          } else {
            // Enemy homing shots aim straight at the player's anchor.
            dx = GameScreen.playerPos.x - this.pos.x;
            dy = GameScreen.playerPos.y - this.pos.y;
          }
          int accelX;
          int accelY;
          // Each retarget pushes the velocity toward the target by 20.0 per axis for player shots
          // and 6.0 for enemy shots.
          if (playerOwned) {
            accelX = 1310720;
            accelY = 1310720;
          } else {
            accelX = 393216;
            accelY = 393216;
          }

          // When the velocity points away from the target, the push is eight times larger so the
          // shot turns faster. For example, a player shot with dx < 0 and vel.x > 0 gets -160.0
          // instead of -20.0.
          if (dx < 0) {
            if (this.vel.x > 0) {
              accelX = -(accelX << 3);
            } else {
              accelX = -accelX;
            }
          }
          else if ((dx > 0) && (this.vel.x < 0)) {
            accelX <<= 3;
          }

          if (dy < 0) {
            if (this.vel.y > 0) {
              accelY = -(accelY << 3);
            } else {
              accelY = -accelY;
            }
          }
          else if ((dy > 0) && (this.vel.y < 0)) {
            accelY <<= 3;
          }

          this.vel.x += accelX;
          this.vel.y += accelY;

          // The facing is bucketed from dy/dx in 16.16 the same way as in dirToTarget; 27145 and
          // 158217 are about 0.414 and 2.414.
          int slope = dx == 0 ? 0 : FixedMath.divide(dy, dx);

          if (dx == 0) {
            this.prevDir = this.dir;this.dir = 6;
          }
          else if (slope > 0) {
            if (slope < 27145) {
              this.prevDir = this.dir;this.dir = 4;
            }
            else if (slope < 158217) {
              this.prevDir = this.dir;this.dir = 5;
            } else {
              this.prevDir = this.dir;this.dir = 6;
            }
          } else if (slope < 0) {
            this.prevDir = this.dir;this.dir = 6;
            if (slope > -27145) {
              this.prevDir = this.dir;this.dir = 0;
            }
            else if (slope > -158217) {
              this.prevDir = this.dir;this.dir = 7;
            }
          }

          // The slope cannot tell (dx, dy) from (-dx, -dy), so a target above turns the result
          // half a circle. For example, dx = -10 and dy = -10 give slope 1.0 and direction 5, then
          // (5 + 4) & 7 = 1.
          if (dy < 0) {
            this.prevDir = this.dir;this.dir = ((this.dir + 4 & 0x7));
          }

          // Reloads the sprite for the new dir; setKind also resets hitPoints to 1.
          setKind(29);
          this.hitPoints = 1;
        }
        break;
      }

      this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);
      this.pos.y += FixedMath.multiply(this.vel.y, GameScreen.TIME_STEP);

      // Outside the view with a 24-pixel margin (1572864), the shot finishes. Homing shots may go
      // above the top edge so they can arc back.
      if ((this.pos.x < GameScreen.scrollX - 1572864) || ((this.pos.y < 0 - 1572864) && (this.kind != 29)) || (this.pos.x > (GameScreen.scrollX + (GameCanvas.screenWidth << 16))) || (this.pos.y > 1572864 + (GameCanvas.screenHeight - GameScreen.cameraY << 16)))
      {
        this.phase = 2;

        return;
      }

      // The box for the tile test, in 16.16 for the corner and whole pixels for the size.
      int left = this.pos.x + (this.frame.offsetX << 16);
      int top = this.pos.y + (this.frame.offsetY << 16);
      int width = this.frame.width;
      int height = this.frame.height;

      // Multiplying by INV_TILE_SIZE turns pixel positions into tile columns and rows. The -65536
      // keeps a box that ends exactly on a tile border out of the next tile.
      int firstCol = FixedMath.multiply(left, GameScreen.INV_TILE_SIZE) >> 16;
      int firstRow = FixedMath.multiply(top, GameScreen.INV_TILE_SIZE) >> 16;
      int lastCol = FixedMath.multiply(left + (width << 16) - 65536, GameScreen.INV_TILE_SIZE) >> 16;
      int lastRow = FixedMath.multiply(top + (height << 16) - 65536, GameScreen.INV_TILE_SIZE) >> 16;

      // Clamped so that a shot partly outside the level only reads tiles that exist.
      if (firstCol < 0) {
        firstCol = 0;
      }
      if (lastCol >= GameScreen.levelWidth) {
        lastCol = GameScreen.levelWidth - 1;
      }
      if (firstRow < 0) {
        firstRow = 0;
      }
      if (lastRow >= GameScreen.levelHeight) {
        lastRow = GameScreen.levelHeight - 1;
      }

      boolean hitWall = false;

      for (int row = firstRow; row <= lastRow; row++) {
        for (int col = firstCol; col <= lastCol; col++) {
          // Bit 0x4000 marks a solid tile; any solid tile in the box ends the shot through
          // onHit(null).
          if ((GameScreen.tileData[(row * GameScreen.levelWidth + col)] & 0x4000) != 0) {
            onHit(null);
            // Kind 26 keeps going after bursting on a wall, so its target test below still runs
            // with hitWall set; other kinds stop here.
            if (this.kind != 26) {
              return;
            }
            hitWall = true;
            break;
          }
        }
        if (hitWall)
          break;
      }
      // Player shots other than kind 26 also meet enemy shots of kinds 28 and 29 from bulletPool,
      // and both sides get onHit. GameScreen.checkHits then handles enemies.
      if (playerOwned)
      {
        for (int idx = 0; idx < GameScreen.bulletPool.length; idx++) {
          Actor bullet;
          if (((bullet = GameScreen.bulletPool[idx]) != null) && (bullet.phase == 0) && (this.kind != 26) && ((bullet.kind == 29) || (bullet.kind == 28)))
          {
            if (GameScreen.rectOverlap((bullet.pos.x >> 16) + bullet.frame.offsetX, (bullet.pos.y >> 16) + bullet.frame.offsetY, left >> 16, top >> 16, bullet.frame.width, bullet.frame.height, width, height))
            {
              bullet.onHit(this);
              onHit(bullet);
            }
          }
        }
        GameScreen.checkHits(left, top, width, height, hitWall, this.kind, this);
        return;
      }
      // Enemy shots reach the player only in play modes 0 and 2, and a touching shot always ends
      // through onHit(null).
      if (((GameScreen.playMode == 0) || (GameScreen.playMode == 2)) && (GameScreen.rectOverlap(left >> 16, top >> 16, GameScreen.playerPos.x + (GameScreen.playerFrame.offsetX << 16) >> 16, GameScreen.playerPos.y + (GameScreen.playerFrame.offsetY << 16) >> 16, width, height, GameScreen.playerFrame.width, GameScreen.playerFrame.height)))
      {
        onHit(null);

        // Damage is skipped after the level is complete, once ammo is already negative, or while
        // levelPhase is not 0. Kind 29 and 28 hits also start the flame effect and vibrate.
        if ((!GameScreen.levelComplete) && (GameScreen.ammo >= 0) && (GameScreen.levelPhase == 0)) {
          if ((this.kind == 29) || (this.kind == 28)) {
            GameScreen.shakeIndex = 0;
            SoundPlayer.vibrate(500);
          }
          // shownAmmo keeps the value from before this hit; kind 25 then costs 1 ammo and every
          // other kind 2, and reaching 0 or below switches to play mode 2.
          GameScreen.shownAmmo = GameScreen.ammo;

          switch (this.kind) {
          case 25:
            GameScreen.ammo -= 1;

            break;
          default:
            GameScreen.ammo -= 2;
          }
          if (GameScreen.ammo <= 0) {
            GameScreen.setPlayMode(2);
          }
        }
      }
      return;
    case 1:
      switch (this.kind) {
      case 27:
        // The blast flips counter every 5 ticks, which paint shows as a white flash or as
        // scattered debris. After 7 flips (about 35 ticks) it finishes, and if screenShake was
        // raised the game changes to state 4.
        this.timer -= 1;
        if (this.timer <= 0) {
          this.timer = 5;
          this.counter = (this.counter != 0 ? 0 : 1);

          this.cycles += 1;
        }

        if (this.cycles > 6) {
          this.phase = 2;

          if (GameScreen.screenShake != 0) {
            GameScreen.changeState(4);
          }
        }

        // Picks a random debris frame each tick; the value is wrapped into the frame's sequence
        // length.
        this.frameIndex = (GameScreen.randomInt(100) % this.frame.frames.length);

        break;
      default:
        // Other kinds finish once paint has wrapped their death animation back to frame 0.
        if (this.frameIndex == 0) {
          this.phase = 2;
        }
        break;
      }
    }
  }

  /**
   * Draws the actor at its world position minus GameScreen.scrollX, plus originX and originY,
   * storing back each frame index that Frame.draw returns. Death animations therefore progress
   * only as they are painted, and step and updateAi wait on that.
   */
  public final void paint(Graphics g, int originX, int originY)
  {
    if (this.frame != null) {
      // Kind 15 stays hidden until levelPhase 2.
      if ((this.kind != 15) || (GameScreen.levelPhase == 2)) {
        int sprite;
        // While dying, an actor whose kind has a wreck sprite caches it once in wreckFrame, so
        // the wreck sits beneath the death animation. Kind 6 is excluded because step finishes it
        // instead of showing a wreck.
        if ((this.phase == 1) && (this.kind < 17) && (this.kind != 6) && ((sprite = wreckSprites[this.kind]) >= 0) && (this.wreckFrame == null))
        {
          this.wreckFrame = GameScreen.spriteSets[0][sprite];
        }

        if (this.wreckFrame != null) { this.wreckFrame.draw(g, (this.pos.x - GameScreen.scrollX >> 16) + originX, (this.pos.y >> 16) + originY, 0);
        }
        switch (this.kind) {
        case 3:
        case 7:
        case 9:
          // The current clip is saved so it can be restored after the ground-line clip.
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipWidth = g.getClipWidth();
          int clipHeight = g.getClipHeight();

          // hide the part of the sprite that is below the ground line
          if (this.groundY >= 0) {
            // The clip's bottom is groundY on screen, capped by GameScreen.bottomY and by the
            // screen height.
            if (this.groundY + originY > GameScreen.bottomY)
              g.setClip(0, 0, GameCanvas.screenWidth, GameScreen.bottomY);
            else {
              g.setClip(0, 0, GameCanvas.screenWidth, this.groundY + originY > GameCanvas.screenHeight ? GameCanvas.screenHeight : this.groundY + originY);
            }
          }
          // Nothing is drawn once the anchor has sunk to or below the ground line.
          if ((this.groundY < 0) || ((this.pos.y >> 16) + originY < this.groundY + originY))
          {
            this.frameIndex = this.frame.draw(g, (this.pos.x - GameScreen.scrollX >> 16) + originX, (this.pos.y >> 16) + originY, this.frameIndex);
          }

          if (this.groundY >= 0) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);
          }
          // The splash is centred on the frame horizontally at effectY and dropped after its last
          // frame is drawn.
          if (this.effectIndex >= 0) {
            if (this.effect == null) {
              this.effect = GameScreen.spriteSets[0][36];
            }
            this.effectIndex = this.effect.draw(g, (this.pos.x - GameScreen.scrollX >> 16) + (this.frame.width >> 1) + this.frame.offsetX + originX, this.effectY + originY, this.effectIndex);

            if (this.effectIndex == this.effect.frames.length - 1) {
              this.effect = null;
              this.effectIndex = -1;
            }
          }

          break;
        case 27:
          // With counter 0 the screen flashes through GameScreen flags. Otherwise five copies of
          // the frame are drawn at random spots, using nextRandom multiplied by the screen size.
          if (this.counter == 0) {
            GameScreen.shakeIndex = 0;
            GameScreen.flashWhite = true;
          } else {
            for (int n = 0; n < 5; n++) {
              this.frame.draw(g, FixedMath.multiply(FixedMath.randomFraction(), GameCanvas.screenWidth << 16) >> 16, FixedMath.multiply(FixedMath.randomFraction(), GameCanvas.screenHeight << 16) >> 16, this.frameIndex);
            }

          }

          break;
        case 6:
          // A kind 6 still to the right of the view shows a marker at the right edge, moved left
          // by the width of HUD image 7 when a HUD is shown. A failure reading that image leaves
          // the offset at 0.
          if (this.pos.x > GameScreen.scrollX + (GameCanvas.screenWidth << 16)) {
            if (this.indicator == null) {
              this.indicator = GameScreen.spriteSets[0][115];
            }

            int hudWidth = 0;
            if (GameScreen.hasHud) {
              try {
                hudWidth = GameScreen.osbImages[7].getWidth();
              } catch (Exception e) {
              }
            }
            this.effectIndex = this.indicator.draw(g, GameCanvas.screenWidth - this.indicator.width - 2 + originX - hudWidth, (this.pos.y >> 16) + this.frame.offsetY + (this.frame.height >> 1) + originY, this.effectIndex);
          }
          else
          {
            this.indicator = null;
          }
        // There is no break above: kind 6 falls through so its own frame is drawn as well.
        default:
          this.frameIndex = this.frame.draw(g, (this.pos.x - GameScreen.scrollX >> 16) + originX, (this.pos.y >> 16) + originY, this.frameIndex);
        }

        // The muzzle flash is anchored at the frame's attach point. A draw returning 0 means the
        // sequence wrapped, so overlayFrame goes back to -1 and the flash stops.
        if ((this.overlay != null) && (this.overlayFrame >= 0)) {
          int overlayPosX = this.pos.x + (this.frame.anchorX << 16);
          int overlayPosY = this.pos.y + (this.frame.anchorY << 16);

          this.overlayFrame = this.overlay.draw(g, (overlayPosX - GameScreen.scrollX >> 16) + originX, (overlayPosY >> 16) + originY, this.overlayFrame);
          if (this.overlayFrame == 0)
            this.overlayFrame = -1;
        }
      }
    }
  }

  /**
   * Applies one hit. other is null for hits with no shot behind them, such as tiles, player
   * contact or a direct call, and is the colliding shot otherwise. Death sets frameIndex to -1,
   * phase to 1 and a death frame, adds score, and plays explosionSound, falling back to
   * fallbackSound when play returns -1.
   */
  public final void onHit(Actor other) {
    switch (this.kind) {
    case 1:
      // Kind 1 takes two plain hits, but a kind 26 or 29 hit destroys it at once.
      this.hitPoints -= 1;
      if ((other != null) && ((other.kind == 26) || (other.kind == 29))) {
        this.hitPoints = 0;
      }
      if (this.hitPoints <= 0) {
        this.frameIndex = -1;
        this.phase = 1;

        // Before the explosion frame replaces the old one, the anchor moves to the old frame's
        // bottom centre. For example, a 20x30 frame at offset (0, 0) shifts pos by (10, 30)
        // pixels.
        this.pos.x += (this.frame.offsetX + (this.frame.width >> 1) << 16);
        this.pos.y += (this.frame.offsetY + this.frame.height << 16);
        this.frame = GameScreen.spriteSets[0][23];
        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1) {
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
        }
        GameScreen.score += 100;
      }
      break;
    case 21:
      // Pickups react only to a hit with no shot, such as step's player-contact test. Bombs refill
      // to 10, or to 20 when weaponOwned[2] is set.
      if (other == null) {
        GameScreen.bombCount = (10 * (GameScreen.weaponOwned[2] ? 2 : 1));

        this.phase = 2;

        GameScreen.hudDirty = true;
      }
      break;
    case 20:
      if (other == null) {
        // timeLeft refills to 1800, doubled when weaponOwned[3] is set.
        GameScreen.timeLeft = (1800 * (GameScreen.weaponOwned[3] ? 2 : 1));

        this.phase = 2;

        GameScreen.hudDirty = true;
      }
      break;
    case 6:
      this.hitPoints -= 1;
      // A non-kind-25 hit, contact, or a second plain shot brings kind 6 down. It enters phase 4
      // and falls with counter as its per-tick gravity, 200.0 scaled by timeStep.
      if ((this.hitPoints <= 0) || (other == null) || (other.kind != 25)) {
        this.frameIndex = -1;
        this.phase = 4;

        this.counter = FixedMath.multiply(13107200, GameScreen.TIME_STEP);

        this.frame = GameScreen.spriteSets[0][111];
        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1) {
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
        }
        GameScreen.score += 300;
      }
      break;
    case 15:
    // Kinds 15 and 16 cannot be hurt.
    case 16:
      break;
    case 7:
      // Kind 7 is only vulnerable once updateBurrower has moved counter off 0.
      if (this.counter != 0)
      {
        this.hitPoints -= 1;
        if ((this.hitPoints <= 0) || (other == null) || (other.kind != 25)) {
          this.frameIndex = -1;
          this.phase = 1;

          // The death frame is placed from the ground line: 12 pixels above groundY, then raised
          // by a third of the current frame's height.
          int surfaceY = this.groundY - 12;
          this.pos.y = (surfaceY - this.frame.height / 3 << 16);
          this.frame = GameScreen.spriteSets[0][88];
          if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1) {
            GameScreen.sound.play(GameScreen.SND_BOOM, 1);
          }
          GameScreen.score += 50;
        }
      }
      break;
    case 27:
      // The screen blast empties the sprite list through clearSprites and finishes every live
      // actor overlapping the view, without scoring it. It then plays out in phase 1, with the
      // counters cleared for updateAi.
      GameScreen.clearSprites();
      int rightEdge = GameScreen.scrollX + (GameCanvas.screenWidth << 16);

      // the blast destroys everything on screen
      for (int idx = GameScreen.activeCount - 1; idx >= 0; idx--) {
        Actor victim;
        // An actor overlaps the view when its right edge is past scrollX and its anchor is before
        // the view's right edge.
        if (((victim = GameScreen.activeSprites[idx]) != null) && (victim.phase == 0) && (victim.pos.x + (victim.frame.offsetX + victim.frame.width << 16) > GameScreen.scrollX) && (victim.pos.x < rightEdge))
        {
          victim.phase = 2;
        }
      }

      this.cycles = (this.timer = this.counter = 0);
      this.frameIndex = -1;
      this.phase = 1;

      this.frame = GameScreen.spriteSets[0][22];
      // Other sounds are stopped before the blast sound is played.
      GameScreen.sound.stop();
      if (GameScreen.sound.play(GameScreen.SND_ATOMIC, 1) == -1) {
        GameScreen.sound.play(GameScreen.SND_BOOM, 1);
      }
      break;
    case 11:
    case 8:
      this.hitPoints -= 1;
      // Plain shots wear hit points down and anything else kills at once; death is worth 150
      // points for kinds 11 and 8.
      if ((this.hitPoints <= 0) || (other == null) || (other.kind != 25)) {
        this.frameIndex = -1;
        this.phase = 1;

        this.pos.x += (this.frame.offsetX + (this.frame.width >> 1) << 16);
        this.pos.y += (this.frame.offsetY + this.frame.height << 16);

        this.frame = GameScreen.spriteSets[0][23];
        GameScreen.score += 150;
        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1) {
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
        }
      }
      break;
    case 4:
      this.hitPoints -= 1;
      // Same rule as above for kind 4, worth 100 points.
      if ((this.hitPoints <= 0) || (other == null) || (other.kind != 25)) {
        this.frameIndex = -1;
        this.phase = 1;

        this.pos.x += (this.frame.offsetX + (this.frame.width >> 1) << 16);
        this.pos.y += (this.frame.offsetY + this.frame.height << 16);

        this.frame = GameScreen.spriteSets[0][23];
        GameScreen.score += 100;
        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1) {
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
        }
      }
      break;
    case 10:
    case 5:
      this.hitPoints -= 1;
      // Kinds 10 and 5 die once hit points run out or on contact. They play one of two random
      // death poses in place, with no repositioning and no sound.
      if ((this.hitPoints <= 0) || (other == null)) {
        this.frameIndex = -1;
        this.phase = 1;

        if (GameScreen.randomInt(2) == 0)
          this.frame = GameScreen.spriteSets[0][99];
        else
          this.frame = GameScreen.spriteSets[0][98];
        GameScreen.score += 20;
      }
      break;
    case 3:
      this.hitPoints -= 1;
      if ((this.hitPoints <= 0) || (other == null) || (other.kind != 25)) {
        this.frameIndex = -1;
        this.phase = 1;

        this.pos.x += (this.frame.offsetX + (this.frame.width >> 1) << 16);
        // A kind 3 with no vertical speed explodes at its bottom centre with frame 23. One in
        // flight explodes centred at mid height with frame 22.
        if (this.vel.y == 0) {
          this.pos.y += (this.frame.offsetY + this.frame.height << 16);
          this.frame = GameScreen.spriteSets[0][23];
        } else {
          this.pos.y += (this.frame.offsetY + (this.frame.height >> 1) << 16);
          this.frame = GameScreen.spriteSets[0][22];
        }
        GameScreen.score += 500;

        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1)
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
      }
      break;
    case 13:
    case 2:
      this.hitPoints -= 1;
      if ((this.hitPoints <= 0) || (other == null) || (other.kind != 25)) {
        this.frameIndex = -1;
        this.phase = 1;

        this.pos.x += (this.frame.offsetX + (this.frame.width >> 1) << 16);
        this.pos.y += (this.frame.offsetY + this.frame.height << 16);
        this.frame = GameScreen.spriteSets[0][23];
        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1) {
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
        }
        GameScreen.score += 200;
      }
      break;
    case 25:
      // A plain shot stopped by a tile or the player turns into an impact frame pushed right by
      // half and down by a quarter of that frame. When it hits an actor it just finishes.
      if (other == null) {
        this.phase = 1;
        this.frameIndex = -1;
        this.frame = GameScreen.spriteSets[0][21];
        this.pos.x += (this.frame.width >> 1 << 16);
        this.pos.y += (this.frame.height >> 2 << 16);
      } else {
        this.phase = 2;
      }
      break;
    case 26:
      // Kind 26 bursts on tiles. Against actors it finishes quietly, except on kinds 5 and 10,
      // where it bursts with frame 22.
      if (other == null) {
        GameScreen.shakeIndex = 0;
        this.phase = 1;
        this.frameIndex = -1;
        this.frame = GameScreen.spriteSets[0][23];
        this.pos.x += (this.frame.width >> 1 << 16);
        this.pos.y += (this.frame.height >> 1 << 16);
        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1)
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
      }
      else {
        this.phase = 2;

        switch (other.kind) {
        case 5:
        case 10:
          this.phase = 1;
          this.frameIndex = -1;
          this.frame = GameScreen.spriteSets[0][22];
          if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1) {
            GameScreen.sound.play(GameScreen.SND_BOOM, 1);
          }

          break;
        }
      }
      break;
    default:
      this.hitPoints -= 1;

      // The default case covers kinds such as 28, 29, 9, 12 and 14. Kind 12 dies at once to a
      // homing shot.
      if ((this.kind == 12) && (other != null) && (other.kind == 29)) {
        this.hitPoints = 0;
      }
      if ((this.hitPoints <= 0) || (other == null)) {
        this.frameIndex = -1;
        this.phase = 1;

        // A dying kind 29 has its velocity zeroed and its direction reset to 0.
        if (this.kind == 29) {
          this.dir = 0;
          this.vel.set(0, 0);
        }

        // Kind 12 explodes at its anchor; the others are first moved to the bottom middle of their
        // frame.
        if (this.kind != 12) {
          this.pos.x += (this.frame.offsetX + (this.frame.width >> 1) << 16);
          this.pos.y += (this.frame.offsetY + this.frame.height << 16);
        }

        this.frame = GameScreen.spriteSets[0][22];
        if (GameScreen.sound.play(GameScreen.SND_IMPACT, 1) == -1)
          GameScreen.sound.play(GameScreen.SND_BOOM, 1);
        GameScreen.score += 50;
      }
      break;
    }
  }

  /**
   * Per-tick update for non-shot actors. Anything more than one screen width behind the scroll
   * position finishes, except kind 16. Phase 0 runs the kind's behaviour and the player-contact
   * test, phase 1 turns a finished death animation into a wreck, and phase 4 makes a shot-down
   * kind 6 fall until it meets a solid tile.
   */
  public final void step() {
    if ((this.pos.x < GameScreen.scrollX - (GameCanvas.screenWidth << 16)) && (this.kind != 16))
    {
      this.phase = 2;
    }

    switch (this.phase) {
    case 0:
      switch (this.kind) {
      case 3:
      case 7:
      case 9: {
        // Kinds 3, 7 and 9 refresh groundY every tick, starting from the tile at the frame's
        // top-left and moving upward. The first row above 0 whose tile has low byte 0 gives
        // groundY = row * 24 plus the height of spriteSets[2][0].
        int col = FixedMath.multiply(this.pos.x + (this.frame.offsetX << 16), GameScreen.INV_TILE_SIZE) >> 16;

        int row = FixedMath.multiply(this.pos.y + (this.frame.offsetY << 16), GameScreen.INV_TILE_SIZE) >> 16;

        // look up to three rows for the surface
        for (int tries = 3; tries > 0; tries--) {
          if ((row > 0) && ((GameScreen.tileData[(row * GameScreen.levelWidth + col)] & 0xFF) == 0)) {
            this.groundY = (row * 24 + GameScreen.spriteSets[2][0].height);
            break;
          }
          row--;
        }
        break;
      }
      case 15:
        // Kind 15 starts the level-end sequence when the player's right edge reaches it, moving
        // levelPhase from 0 to 1. In levelPhase 2 it drives right at 48.0.
        if ((GameScreen.playerPos.x + (GameScreen.playerFrame.width << 16) >= this.pos.x) && (GameScreen.levelPhase == 0))
          GameScreen.levelPhase = 1;
        if (GameScreen.levelPhase == 2) {
          this.vel.x = 3145728;
          this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);
        }
        break;
      case 16:
        // Kind 16 moves up and right at 48.0 per axis, and only during levelPhase 3.
        if (GameScreen.levelPhase != 3) break;
        this.vel.x = 3145728;
        this.vel.y = (-this.vel.x);
        this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);
        this.pos.y += FixedMath.multiply(this.vel.y, GameScreen.TIME_STEP);
      }

      switch (this.kind) {
      case 4:
        this.timer -= 1;
        // Kind 4 spawns a kind 5 every 150 ticks. Because timer starts at 0, the first spawn
        // happens on its first tick.
        if (this.timer <= 0) {
          this.timer = 150;

          int spawnBottom = this.pos.y + (this.frame.offsetY + this.frame.height << 16);

          Actor child = new Actor(5);
          // The child is placed beside the spawner's left or right edge at random, with its bottom
          // aligned to the spawner's bottom.
          if (GameScreen.randomInt(100) < 50)
            child.pos.x = (this.pos.x + (this.frame.offsetX << 16) - (child.frame.offsetX + child.frame.width << 16));
          else {
            child.pos.x = (this.pos.x + (this.frame.offsetX + this.frame.width << 16));
          }

          child.pos.y = (spawnBottom - (child.frame.offsetY + child.frame.height << 16));
          // the spawner's slot goes to the child so it is drawn behind it
          for (int idx = 0; idx < GameScreen.activeSprites.length; idx++) {
            Actor spawner;
            if (((spawner = GameScreen.activeSprites[idx]) != null) && (spawner.kind == 4)) {
              GameScreen.activeSprites[idx] = child;
              // This needs a free slot at activeSprites[activeCount]. The first kind 4 found is
              // moved there, and activeCount grows by one.
              GameScreen.activeSprites[GameScreen.activeCount] = spawner;

              GameScreen.activeCount += 1;

              break;
            }
          }
        }
        if (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX) {
          this.phase = 2;
        }
        break;
      case 13:
        updateWalker(1);

        break;
      case 11:
      case 8:
      case 12:
        updateTurret();

        break;
      case 9:
        updateJumper();

        break;
      case 10:
        updateSoldier(false);

        break;
      case 3: {
        // Kind 3 counts its timer down only while pos.x - playerPos.x is below both the screen
        // width and groundLine, in pixels.
        int distance = this.pos.x - GameScreen.playerPos.x;

        if ((distance < GameCanvas.screenWidth << 16) && (distance < GameScreen.groundLine << 16))
        {
          if (this.timer > 0) {
            this.timer -= 1;
          }
        }

        // At 0 it leaps up at 96.0 per time unit, and timer goes to -1 so the leap happens once.
        // On later ticks the splash starts when its top first enters a tile with low byte 0.
        if (this.timer == 0) {
          this.vel.y = -6291456;

          this.frame = GameScreen.spriteSets[0][25];
          this.timer -= 1;
          if (GameScreen.sound.play(GameScreen.SND_ROCKET, 1) == -1)
            GameScreen.sound.play(GameScreen.SND_GUN, 1);
        }
        else if ((this.pos.y + (this.frame.offsetY << 16) > 0) && (this.effectIndex < 0)) {
          int col = FixedMath.multiply(this.pos.x + (this.frame.offsetX << 16), GameScreen.INV_TILE_SIZE) >> 16;

          int row = FixedMath.multiply(this.pos.y + (this.frame.offsetY << 16), GameScreen.INV_TILE_SIZE) >> 16;

          if ((GameScreen.tileData[(row * GameScreen.levelWidth + col)] & 0xFF) == 0) {
            this.effectIndex = 0;
            this.effectY = ((row + 1) * 24 - 12);
          }
        }

        this.pos.y += FixedMath.multiply(this.vel.y, GameScreen.TIME_STEP);
        // Once it is fully above the top or behind the scroll position, it raises screenShake,
        // finishes, and spawns a kind 27 that is triggered at once, clearing the screen.
        if ((this.pos.y + (this.frame.offsetY + this.frame.height << 16) < 0) || (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX))
        {
          GameScreen.screenShake += 1;
          this.phase = 2;

          GameScreen.spawnSprite(true, 27).onHit(null);
        }
        break;
      }
      case 1:
        updatePatroller();

        break;
      case 6:
        updateStrafer();

        break;
      case 2:
        updateWalker(0);

        break;
      case 5:
        updateSoldier(true);

        break;
      case 7:
        updateBurrower();

        break;
      case 20:
        if (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX)
          this.phase = 2;
        break;
      }
      // On contact with the player, onHit(null) collects a pickup or hurts the actor. For other
      // kinds in normal play the player is then put into play mode 2, and kind 9 also flashes and
      // vibrates.
      if ((GameScreen.playMode == 0) && (GameScreen.rectOverlap(this.pos.x + (this.frame.offsetX << 16), this.pos.y + (this.frame.offsetY << 16), GameScreen.playerPos.x + (GameScreen.playerFrame.offsetX << 16), GameScreen.playerPos.y + (GameScreen.playerFrame.offsetY << 16), this.frame.width << 16, this.frame.height << 16, GameScreen.playerFrame.width << 16, GameScreen.playerFrame.height << 16)))
      {
        onHit(null);

        if ((!GameScreen.levelComplete) && (this.kind != 21) && (this.kind != 20) && (GameScreen.levelPhase == 0))
        {
          if (this.kind == 9) {
            GameScreen.shakeIndex = 0;
            SoundPlayer.vibrate(500);
          }
          GameScreen.setPlayMode(2);
        }
      }
      // During levelPhase 2, kind 15 is tested against the last entry of activeSprites. An overlap
      // moves levelPhase to 3 and gives that entry sprite 124.
      if ((GameScreen.levelPhase != 2) || (this.kind != 15)) break;
      Actor last;
      if (GameScreen.rectOverlap(this.pos.x + (this.frame.offsetX << 16), this.pos.y + (this.frame.offsetY << 16), (last = GameScreen.activeSprites[(GameScreen.activeCount - 1)]).pos.x + (last.frame.offsetX << 16), last.pos.y + (last.frame.offsetY << 16), this.frame.width << 16, this.frame.height << 16, last.frame.width << 16, last.frame.height << 16))
      {
        GameScreen.levelPhase = 3;

        last.frame = GameScreen.spriteSets[0][124];
      }
      return;
    case 1:
      // Phase 1 waits for paint to wrap the death animation to 0, then shows the kind's wreck in
      // phase 3. It finishes instead if there is no wreck or the kind is 6.
      if (this.frameIndex == 0) {
        this.phase = 3;
        int sprite;
        if ((sprite = wreckSprites[this.kind]) < 0)
          this.phase = 2;
        else
          this.frame = GameScreen.spriteSets[0][sprite];
        if (this.kind == 6)
          this.phase = 2;
      }
      break;
    case 4:
      // Phase 4 falls under the gravity that onHit stored in counter.
      this.vel.y += this.counter;
      this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);
      this.pos.y += FixedMath.multiply(this.vel.y, GameScreen.TIME_STEP);
      // The faller finishes once it is off the left edge or below the screen bottom.
      if ((this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX) || ((this.pos.y >> 16) + this.frame.offsetY + this.frame.height > GameCanvas.screenHeight))
      {
        this.phase = 2;

        break;
      }
      int left = this.pos.x + (this.frame.offsetX << 16);
      int top = this.pos.y + (this.frame.offsetY << 16);
      int width = this.frame.width;
      int height = this.frame.height;

      int firstCol = FixedMath.multiply(left, GameScreen.INV_TILE_SIZE) >> 16;
      int firstRow = FixedMath.multiply(top, GameScreen.INV_TILE_SIZE) >> 16;
      int lastCol = FixedMath.multiply(left + (width << 16) - 65536, GameScreen.INV_TILE_SIZE) >> 16;
      int lastRow = FixedMath.multiply(top + (height << 16) - 65536, GameScreen.INV_TILE_SIZE) >> 16;

      rows: for (int row = firstRow > 0 ? firstRow : 0; row <= lastRow; row++) {
        for (int col = firstCol; col <= lastCol; col++)
        {
          short tile;
          // On a solid tile the faller explodes with its anchor at that tile row's top (row * 24).
          // If the tile's low byte is 0, it sits 10 pixels lower (655360).
          if (((tile = GameScreen.tileData[(row * GameScreen.levelWidth + col)]) & 0x4000) != 0) {
            this.frame = GameScreen.spriteSets[0][23];
            this.pos.y = (row * 24 << 16);
            this.frameIndex = -1;

            this.phase = 1;
            if ((tile & 0xFF) != 0) break rows;
            this.pos.y += 655360;

            break rows;
          }
        }
      }
    // Finished and wreck phases need no per-tick work; phase 4 falls through to them.
    case 2:
    case 3:
    }
  }

  /**
   * Kind 6 waits until it is within one and a half screen widths of the view's left edge, then
   * flies left at 135.0. While cycles is not negative and it is on screen it fires; cycles starts
   * at 0, so it fires exactly one shot.
   */
  private void updateStrafer() {
    if ((this.vel.x == 0) && (this.pos.x < GameScreen.scrollX + (GameCanvas.screenWidth + (GameCanvas.screenWidth >> 1) << 16)))
    {
      this.vel.x = -8847360;
    }
    if ((this.cycles >= 0) && (this.pos.x < GameScreen.scrollX + (GameCanvas.screenWidth << 16)))
    {
      // The shot is spawned as kind 25, given dir 0 and a leftward speed of 50.0, then turned into
      // a homing kind 29. setKind(29) keeps that velocity and picks the left-facing sprite.
      Actor shot = GameScreen.spawnSprite(false, 25);

      shot.pos.x = (this.pos.x + (this.frame.anchorX << 16));
      shot.pos.y = (this.pos.y + (this.frame.anchorY << 16) + 327680);

      shot.dir = 0;
      shot.vel.x = -3276800;
      shot.vel.y = 0;

      shot.setKind(29);

      this.cycles -= 1;

      this.overlayFrame = 0;
    }
    this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);

    if (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX)
      this.phase = 2;
  }

  /**
   * Kind 7 runs a cycle kept in counter: 0 waits hidden, 1 rises, 2 fires, 3 waits, and 4 sinks
   * and returns to 0. Rising and sinking move by vel.y pixels per tick, which setKind sets to 2.0.
   */
  private void updateBurrower()
  {
    switch (this.counter) {
    case 0:
      this.cycles -= 1;
      // It surfaces once its wait has run out and it is less than half a screen width ahead of the
      // player, and the splash plays 12 pixels above the ground line.
      if ((this.cycles < 0) && (this.pos.x - GameScreen.playerPos.x < GameCanvas.screenWidth >> 1 << 16))
      {
        this.counter += 1;
        this.frame = GameScreen.spriteSets[0][86];
        this.phase = 0;
        this.effectIndex = 0;
        this.effectY = (this.groundY - 12);
      }

      this.frameIndex = -1;

      break;
    case 1: {
      this.pos.y -= this.vel.y;
      int col = FixedMath.multiply(this.pos.x + (this.frame.offsetX << 16), GameScreen.INV_TILE_SIZE) >> 16;

      int row;
      // Rising stops when the tile 12 pixels below its bottom has low byte 0; rows past the
      // level's bottom are not read.
      if ((row = FixedMath.multiply(this.pos.y + (this.frame.offsetY + this.frame.height + 12 << 16), GameScreen.INV_TILE_SIZE) >> 16) < GameScreen.levelHeight)
      {
        if ((GameScreen.tileData[(GameScreen.levelWidth * row + col)] & 0xFF) == 0) {
          this.counter += 1;
          this.frame = GameScreen.spriteSets[0][86];
          this.frameIndex = -1;
        }
      }
      break;
    }
    case 2: {
      // It fires one upward kind-28 shot, placed so the shot's bottom sits at the attach point,
      // then waits 30 plus randomInt(100) % 15 ticks.
      Actor shot = GameScreen.spawnSprite(false, 28);

      shot.pos.x = (this.pos.x + (this.frame.anchorX << 16));
      shot.pos.y = (this.pos.y + (this.frame.anchorY - shot.frame.height << 16));

      shot.dir = 2;
      shot.setKind(28);

      this.counter += 1;
      this.frame = GameScreen.spriteSets[0][86];
      this.frameIndex = -1;
      this.cycles = (30 + GameScreen.randomInt(100) % 15);
      this.overlayFrame = 0;
      break;
    }
    case 3:
      if (--this.cycles < 0)
        this.counter += 1;
      break;
    case 4: {
      this.pos.y += this.vel.y;
      int col = FixedMath.multiply(this.pos.x + (this.frame.offsetX << 16), GameScreen.INV_TILE_SIZE) >> 16;

      // Sinking stops when the tile 24 pixels above its top has low byte 0. It then waits 60 plus
      // randomInt(100) % 30 ticks before surfacing again.
      int row = FixedMath.multiply(this.pos.y + (this.frame.offsetY - 24 << 16), GameScreen.INV_TILE_SIZE) >> 16;

      if ((GameScreen.tileData[(GameScreen.levelWidth * row + col)] & 0xFF) == 0) {
        this.cycles = (60 + GameScreen.randomInt(100) % 30);
        this.counter = 0;
        this.frame = GameScreen.spriteSets[0][86];
        this.frameIndex = -1;
      }
      break;
    }
    }
    if (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX)
      this.phase = 2;
  }

  /**
   * Handles kinds 5 (mobile) and 10 (stationary), which do nothing while right of the view. The
   * two differ in sprite numbers, walking, burst size, shot kind, and how soon a shot follows the
   * aim pose.
   */
  private void updateSoldier(boolean mobile)
  {
    int idleLeft;
    int idleRight;
    int aimLeft;
    int aimUpLeft;
    int aimUp;
    int aimUpRight;
    int aimRight;
    if (this.pos.x > GameScreen.scrollX + (GameCanvas.screenWidth << 16))
      return;
    if (mobile) {
      idleLeft = 95;
      idleRight = 94;
      aimLeft = 93;
      aimUpLeft = 92;
      aimUp = 91;
      aimUpRight = 90;
      aimRight = 89;
    } else {
      idleLeft = 55;
      idleRight = 54;
      aimLeft = 60;
      aimUpLeft = 57;
      aimUp = 58;
      aimUpRight = 56;
      aimRight = 59;
    }
    // The facing tracks the player every tick.
    this.prevDir = this.dir;
    this.dir = dirToTarget();

    this.timer -= 1;

    if (mobile) {
      this.counter -= 1;
      // Mobile soldiers re-decide every 15 ticks: they walk at 24.0 toward the player where
      // hasGroundBelow allows, and otherwise stand facing the player.
      if (this.counter <= 0) {
        boolean canLeft = hasGroundBelow(0);
        boolean canRight = hasGroundBelow(4);
        this.frameIndex = 0;
        if (((this.dir == 0) || (this.dir == 1)) && canLeft)
        {
          this.vel.x = -1572864;
          this.frame = GameScreen.spriteSets[0][97];
        }
        else if (((this.dir == 4) || (this.dir == 3)) && canRight)
        {
          this.vel.x = 1572864;
          this.frame = GameScreen.spriteSets[0][96];
        }
        else {
          this.vel.x = 0;
          if (this.pos.x > GameScreen.playerPos.x)
            this.frame = GameScreen.spriteSets[0][idleLeft];
          else {
            this.frame = GameScreen.spriteSets[0][idleRight];
          }
        }
        this.counter = 15;
      }
      // In addition, a 10% chance per tick stops the soldier in an idle pose.
      if ((this.pos.x != 0) && (GameScreen.randomInt(100) < 10))
      {
        this.vel.x = 0;
        this.frameIndex = 0;
        if (this.pos.x > GameScreen.playerPos.x)
          this.frame = GameScreen.spriteSets[0][idleLeft];
        else {
          this.frame = GameScreen.spriteSets[0][idleRight];
        }
      }
      this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);
    }

    if (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX)
    {
      this.phase = 2;

      return;
    }
    boolean fired = false;

    // Shot attempts come every 10 ticks. An empty burst refills to 3 shots (mobile) or 1 after a
    // pause of 30 or 60 ticks. Otherwise a 40% chance picks the aim pose for directions 0 to 4;
    // downward directions do not shoot.
    if (this.timer <= 0) {
      this.timer = 10;
      if (this.cycles <= 0) {
        this.timer = (mobile ? 30 : 60);
        this.cycles = (mobile ? 3 : 1);

        this.frameIndex = 0;

        if (this.pos.x > GameScreen.playerPos.x)
          this.frame = GameScreen.spriteSets[0][idleLeft];
        else
          this.frame = GameScreen.spriteSets[0][idleRight];
      }
      else if (GameScreen.randomInt(100) < 40) {
        this.vel.x = 0;

        this.frameIndex = 0;
        fired = true;

        switch (this.dir) {
        case 0:
          this.frame = GameScreen.spriteSets[0][aimLeft];

          break;
        case 1:
          this.frame = GameScreen.spriteSets[0][aimUpLeft];

          break;
        case 2:
          this.frame = GameScreen.spriteSets[0][aimUp];

          break;
        case 3:
          this.frame = GameScreen.spriteSets[0][aimUpRight];

          break;
        case 4:
          this.frame = GameScreen.spriteSets[0][aimRight];

          break;
        default:
          fired = false;
        }

        if (fired) {
          this.cooldown = 10;
          // ready is set on the spriteSets entry itself, so every actor using that frame sees it
          // until the shot below sets it back.
          this.frame.ready = false;
        }
      }

    }

    // mobile soldiers fire at once, stationary ones after the aiming delay
    if (((this.cooldown != -1) && (!mobile)) || (fired && mobile))
    {
      this.cooldown -= 1;
      if ((this.cooldown == 0) || (mobile && fired)) {
        Actor shot = GameScreen.spawnSprite(false, 25);

        // After firing, cooldown drops once more, so a stationary soldier goes from 0 to -1 and
        // stops counting until its next aim.
        this.cooldown -= 1;

        shot.pos.x = (this.pos.x + (this.frame.anchorX << 16));
        shot.pos.y = (this.pos.y + (this.frame.anchorY << 16));

        shot.dir = this.dir;
        // dir is set before setKind so the shot's velocity follows the aim. Mobile soldiers fire
        // kind 25 and stationary ones kind 28.
        shot.setKind(mobile ? 25 : 28);

        this.cycles -= 1;

        GameScreen.sound.play(GameScreen.SND_GUN, 1);
        this.frame.ready = true;
      }
    }
  }

  /**
   * Kind 9 rests until the player is within four player widths horizontally. It then has a 20%
   * chance every 10 ticks to leap up at 96.0 per time unit, and since it never slows, it leaves
   * past the top and finishes.
   */
  private void updateJumper() {
    this.counter -= 1;
    if (this.counter <= 0) {
      if ((this.vel.x == 0) && (this.vel.y == 0)) {
        int dx;
        if ((GameScreen.playMode == 0) &&
          (((dx = this.pos.x - GameScreen.playerPos.x) < 0 ? -dx : dx) < GameScreen.playerFrame.width << 2 << 16))
        {
          if (GameScreen.randomInt(100) < 20) {
            this.vel.y = -6291456;
            this.frame = GameScreen.spriteSets[0][27];
            if (GameScreen.sound.play(GameScreen.SND_ROCKET, 1) == -1)
              GameScreen.sound.play(GameScreen.SND_GUN, 1);
          }
          this.counter = 10;
        }

      }
      else if ((this.pos.y + (this.frame.offsetY << 16) > 0) && (this.effectIndex < 0)) {
        int col = FixedMath.multiply(this.pos.x + (this.frame.offsetX << 16), GameScreen.INV_TILE_SIZE) >> 16;

        int row = FixedMath.multiply(this.pos.y + (this.frame.offsetY << 16), GameScreen.INV_TILE_SIZE) >> 16;

        if ((GameScreen.tileData[(row * GameScreen.levelWidth + col)] & 0xFF) == 0) {
          this.effectIndex = 0;
          this.effectY = ((row + 1) * 24 - 12);
        }

      }

    }

    this.pos.y += FixedMath.multiply(this.vel.y, GameScreen.TIME_STEP);
    if ((this.pos.y + (this.frame.offsetY + this.frame.height << 16) < 0) || (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX))
    {
      this.phase = 2;
    }
  }

  /**
   * Kind 1 walks along ledges and fires straight up. Every 8 ticks it picks a heading at 48.0:
   * keep left while standing or moving left where ground allows, else right, else left, else stop.
   * The sprite changes only when dir changes.
   */
  private void updatePatroller()
  {
    this.timer -= 1;
    this.counter -= 1;
    if (this.counter <= 0) {
      boolean canLeft = hasGroundBelow(0);
      boolean canRight = hasGroundBelow(4);

      if ((this.vel.x <= 0) && canLeft) {
        this.vel.x = -3145728;

        if (this.dir != 0) {
          this.prevDir = this.dir;this.dir = 0;

          this.frame = GameScreen.spriteSets[0][102];
        }
      } else if (canRight) {
        this.vel.x = 3145728;

        if (this.dir != 4) {
          this.prevDir = this.dir;this.dir = 4;

          this.frame = GameScreen.spriteSets[0][101];
        }
      } else if (canLeft) {
        this.vel.x = -3145728;

        if (this.dir != 0) {
          this.prevDir = this.dir;this.dir = 0;

          this.frame = GameScreen.spriteSets[0][102];
        }
      } else {
        this.vel.x = 0;
      }
      this.counter = 8;
    }
    // Shot attempts come every 5 ticks at 50%, five shots per burst, then a 30-tick pause. cycles
    // starts at 0, so the first attempt only starts a pause. Each shot is a kind 25 given an
    // upward speed of 90.0 directly.
    if (this.timer <= 0) {
      this.timer = 5;
      if (this.cycles <= 0) {
        this.timer = 30;
        this.cycles = 5;
      }
      else if (GameScreen.randomInt(100) < 50) {
        Actor shot = GameScreen.spawnSprite(false, 25);

        shot.pos.x = (this.pos.x + (this.frame.anchorX << 16));
        shot.pos.y = (this.pos.y + (this.frame.anchorY << 16));

        shot.vel.x = 0;
        shot.vel.y = -5898240;

        this.cycles -= 1;

        GameScreen.sound.play(GameScreen.SND_GUN, 1);
        this.overlayFrame = 0;
      }
    }
    this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);
  }

  /**
   * Kinds 2 (variant 0) and 13 (variant 1) face the player, walk and fire bursts using
   * actionTable[variant]. Downward facings are folded to left or right so dir stays within 0 to 4,
   * the sprite columns of actionTable.
   */
  private void updateWalker(int variant) {
    this.prevDir = this.dir;
    this.dir = dirToTarget();

    switch (this.dir)
    {
    case 5:
    case 6:
      this.prevDir = this.dir;this.dir = 4;

      break;
    case 7:
      this.prevDir = this.dir;this.dir = 0;
    }

    this.counter -= 1;
    this.timer -= 1;
    // Every 5 ticks a kind 2 picks its walk. Kind 13 never does, so its velocity stays at zero.
    if ((this.counter <= 0) && (this.kind != 13)) {
      boolean canLeft = hasGroundBelow(0);
      boolean canRight = hasGroundBelow(4);

      if (((this.dir == 0) || (this.dir == 1)) && canLeft) {
        this.vel.x = (-actionTable[variant][5]);
      } else if (((this.dir == 4) || (this.dir == 3)) && canRight) {
        this.vel.x = actionTable[variant][5];
      } else {
        this.vel.x = 0;
      }
      this.counter = 5;
    }
    this.pos.x += FixedMath.multiply(this.vel.x, GameScreen.TIME_STEP);

    // The sprite changes only with the facing; for example, variant 0 facing 3 uses
    // actionTable[0][3] = 5.
    if (this.dir != this.prevDir) {
      this.frame = GameScreen.spriteSets[0][actionTable[variant][this.dir]];
    }

    // For variant 1, for example, a shot attempt comes every 10 ticks at 60%, with two kind-28
    // shots per burst and then a 60-tick pause.
    if (this.timer <= 0) {
      this.timer = actionTable[variant][6];
      if (this.cycles <= 0) {
        this.timer = actionTable[variant][8];
        this.cycles = actionTable[variant][7];
      }
      else if (GameScreen.randomInt(100) < 60) {
        Actor shot = GameScreen.spawnSprite(false, actionTable[variant][9]);

        shot.dir = this.dir;
        shot.setKind(actionTable[variant][9]);

        shot.pos.x = (this.pos.x + (this.frame.anchorX << 16));
        shot.pos.y = (this.pos.y + (this.frame.anchorY << 16));

        this.cycles -= 1;

        if (GameScreen.sound.play(GameScreen.SND_TANK, 1) == -1)
          GameScreen.sound.play(GameScreen.SND_GUN, 1);
      }
    }
  }

  /**
   * Kinds 8, 11 and 12 are fixed guns that face the player and fire bursts of three, trying every
   * 10 ticks at 60% and pausing 60 ticks between bursts. Kinds 8 and 11 fire one kind-28 shot in
   * directions 0 to 4. Kind 12 fires a pair of kind-25 shots sideways or downward and switches
   * between firing and idle poses.
   */
  private void updateTurret()
  {
    int spreadX = 0;
    int spreadY = 0;

    this.timer -= 1;

    this.prevDir = this.dir;
    this.dir = dirToTarget();

    switch (this.kind) {
    case 8:
      switch (this.dir) {
      case 5:
        this.prevDir = this.dir;this.dir = 4;

        break;
      case 6:
      case 7:
        this.prevDir = this.dir;this.dir = 0;
      }

      if (this.dir != this.prevDir) {
        this.frame = GameScreen.spriteSets[0][headSprites[this.dir]];
      }

      break;
    case 11:
      switch (this.dir) {
      case 5:
        this.prevDir = this.dir;this.dir = 4;

        break;
      case 6:
      case 7:
        this.prevDir = this.dir;this.dir = 0;
      }

      if (this.dir != this.prevDir) {
        this.frame = GameScreen.spriteSets[0][bodySprites[this.dir]];
      }

      break;
    case 12:
      // When kind 12's firing animation reaches its last frame, it returns to the idle pose for
      // its facing. Upward facings (1 to 3) set dir to -1, which blocks firing this tick until
      // dirToTarget runs again.
      if (this.frameIndex == this.frame.frames.length - 1)
      {
        this.frameIndex = 0;

        if (this.restoreIdlePose)
        {
          this.restoreIdlePose = false;

          switch (this.dir) {
          case 7:
            this.frame = GameScreen.spriteSets[0][76];

            break;
          case 6:
            this.frame = GameScreen.spriteSets[0][77];

            break;
          case 5:
            this.frame = GameScreen.spriteSets[0][78];

            break;
          case 4:
            this.frame = GameScreen.spriteSets[0][79];

            break;
          case 0:
            this.frame = GameScreen.spriteSets[0][75];

            break;
          default:
            this.prevDir = this.dir;
            this.dir = -1;
          }
        }
      }

      break;
    }

    if (this.timer <= 0) {
      this.timer = 10;
      if (this.cycles <= 0) {
        this.timer = 60;
        this.cycles = 3;
        this.restoreIdlePose = false;
      }
      else if (GameScreen.randomInt(100) < 60) {
        if (this.dir >= 0) {
          if (this.kind == 12) {
            this.restoreIdlePose = true;
            // Each firing pose has its own offset for the second shot; for example, facing 5 puts
            // it 2 pixels right of and 2 above the first.
            switch (this.dir) {
            case 0:
              this.frame = GameScreen.spriteSets[0][80];
              spreadY = 3;

              break;
            case 5:
              this.frame = GameScreen.spriteSets[0][83];
              spreadX = 2;
              spreadY = -2;

              break;
            case 7:
              this.frame = GameScreen.spriteSets[0][81];
              spreadY = -2;
              spreadX = -2;

              break;
            case 4:
              this.frame = GameScreen.spriteSets[0][84];
              spreadY = 3;

              break;
            case 6:
              this.frame = GameScreen.spriteSets[0][82];
              spreadX = -3;

              break;
            default:
              this.prevDir = this.dir;
              this.dir = -1;
            }

          }

          // no firing pose for upward directions
          if (this.dir >= 0) {
            Actor shot = GameScreen.spawnSprite(false, 25);

            shot.dir = this.dir;

            shot.pos.x = (this.pos.x + (this.frame.anchorX << 16));
            shot.pos.y = (this.pos.y + (this.frame.anchorY << 16));

            if (this.kind == 12) {
              shot.setKind(25);

              Actor secondShot = GameScreen.spawnSprite(false, 25);

              secondShot.dir = this.dir;

              secondShot.pos.x = (this.pos.x + (this.frame.anchorX << 16) + (spreadX << 16));
              secondShot.pos.y = (this.pos.y + (this.frame.anchorY << 16) + (spreadY << 16));

              secondShot.setKind(25);
            } else {
              shot.setKind(28);
            }
            // The first shot moves 4 pixels up or down by the parity of cycles; for example,
            // cycles 3 moves it up.
            if (this.cycles % 2 == 1)
              shot.pos.y -= 262144;
            else {
              shot.pos.y += 262144;
            }
            this.cycles -= 1;

            if (GameScreen.sound.play(GameScreen.SND_TANK, 1) == -1)
              GameScreen.sound.play(GameScreen.SND_GUN, 1);
          }
        }
      }
    }
    if (this.pos.x + (this.frame.offsetX + this.frame.width << 16) < GameScreen.scrollX)
      this.phase = 2;
  }

  /**
   * Tells whether the actor can move toward side 0 (left) or 4 (right). The column at that edge
   * must be inside the tile array and free of solid tiles at the actor's top and bottom rows. The
   * tile one row below the bottom in that column must be solid with a nonzero low byte. Any other
   * side gives false.
   */
  private boolean hasGroundBelow(int side)
  {
    boolean result = false;

    int left = this.pos.x + (this.frame.offsetX << 16);
    // right is one pixel past the box, so it selects the column the actor would move into.
    int right = this.pos.x + (this.frame.offsetX + this.frame.width << 16);
    int top;
    // bottom is the last pixel row inside the box, so the row below it is where ground must be.
    int bottom = (top = this.pos.y + (this.frame.offsetY << 16)) + (this.frame.height << 16) - 65536;

    int topRow = FixedMath.multiply(top, GameScreen.INV_TILE_SIZE) >> 16;
    int bottomRow = FixedMath.multiply(bottom, GameScreen.INV_TILE_SIZE) >> 16;
    int length = GameScreen.tileData.length;

    int col;
    switch (side) {
    case 0:
      col = FixedMath.multiply(left, GameScreen.INV_TILE_SIZE) >> 16;
      break;
    case 4:
      col = FixedMath.multiply(right, GameScreen.INV_TILE_SIZE) >> 16;
      break;
    default:
      return false;
    }

    // the column beside the actor must be free
    int topIndex = topRow * GameScreen.levelWidth + col;
    int bottomIndex = bottomRow * GameScreen.levelWidth + col;
    if ((topIndex >= length) || (bottomIndex >= length) || (topIndex < 0) || (bottomIndex < 0) || ((GameScreen.tileData[topIndex] & 0x4000) != 0) || ((GameScreen.tileData[bottomIndex] & 0x4000) != 0))
    {
      return false;
    }

    int belowRow = (FixedMath.multiply(bottom, GameScreen.INV_TILE_SIZE) >> 16) + 1;

    short tile;
    if ((((tile = GameScreen.tileData[(belowRow * GameScreen.levelWidth + col)]) & 0x4000) != 0) && ((tile & 0xFF) != 0))
      result = true;

    return result;
  }

  /**
   * Returns the direction index from this actor toward the player, with dx taken between
   * horizontal centres and dy between anchors. The 16.16 slope dy/dx is bucketed against 27145
   * (about 0.414) and 158217 (about 2.414), then turned half a circle when the player is above.
   * For example, dx = 10 and dy = -2 give slope -0.2 and direction 0, then 4 (right).
   */
  private int dirToTarget() {
    int dx = GameScreen.playerPos.x + (GameScreen.playerFrame.offsetX + (GameScreen.playerFrame.width >> 1) << 16) - (this.pos.x + (this.frame.offsetX + (this.frame.width >> 1) << 16));

    int dy = GameScreen.playerPos.y - this.pos.y;
    int slope = dx == 0 ? 0 : FixedMath.divide(dy, dx);

    int result = 0;

    if (dx == 0) {
      result = 6;
    } else if (slope > 0) {
      if (slope < 27145) {
        result = 4;
      }
      else if (slope < 158217)
        result = 5;
      else
        result = 6;
    }
    else if (slope < 0) {
      result = 6;
      if (slope > -27145) {
        result = 0;
      }
      else if (slope > -158217) {
        result = 7;
      }
    }
    if (dy < 0) {
      result = result + 4 & 0x7;
    }
    return result;
  }
}
