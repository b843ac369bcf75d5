package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * A thing living in a level, and, as a head node, a list of them. x is the horizontal centre and y
 * the bottom edge (the feet) in map pixels; left, top, right and bottom are the inclusive box that
 * updateBounds derives from them. facing 0 looks right, 1 left.
 *
 * Types: 0 gate, 1 pushable block, 3 breakable block, 10 coin, 11 gem, 14 marker or nest, 17 and 24
 * solid blocks (17 unseen when made by spawnArea), 20 enemy, 22 moving platform, 30 the player,
 * 31..38 creatures, 41 and 42 bridge parts, 50 doors and triggers (state: 0 exit, 1 hint, 3
 * switch, 4 dialog, 5 a plain door, 6 door within the level, 7 gem bonus; see GameWorld.trigger),
 * 59 effect, 70..99 items.
 */
public final class GameObject extends ObjectList {
    public static int coins;
    public static int gems;
    public static int health;
    public static int shieldLevel = -1;
    public static int lives;
    public static int score;
    public static GameObject controlled;
    public static GameObject dragged;
    public static GameObject dragTarget;
    public static GameObject popup;
    public static int effectTimer;
    public static int fadeTimer;
    public static int introTicks;
    public static String playerName = "";
    public static int playerFrame;
    public static int playerTint;
    private static final int[] TINTS = {0xe04040, 0x4060e0, 0x40c040, 0xe0c040};
    public int type;
    public int state;
    public int param;
    public int counter;
    public boolean visible;
    public int facing;
    public int x;
    public int y;
    public int left;
    public int top;
    public int right;
    public int bottom;
    public boolean onScreen;
    private int width;
    private int height;
    // a marker's travel destination (GameWorld.startTravel), a moving platform's start x
    private int link;
    private int vx;
    private int vy;
    private int walkTicks;
    private boolean standing;
    // a trigger: the player was inside it on the last tick
    private boolean inside;
    private int homeX;
    private int homeY;
    private String speech;
    private int speechTicks;

    public static GameObject create(int type) {
        GameObject obj = new GameObject();
        obj.type = type;
        obj.visible = true;
        // the box is the size of the type's sprite
        int image = sprite(type);
        obj.width = image > 0 ? ResourceSection.imageWidth(image) : 16;
        obj.height = image > 0 ? ResourceSection.imageHeight(image) : 16;
        return obj;
    }

    /**
     * A sparkle effect centred on x, y; GameWorld.trigger attaches one to a revealed gem bonus.
     */
    public static GameObject createAt(int x, int y) {
        GameObject obj = create(59);
        obj.param = 798;
        obj.counter = 8;
        obj.x = x;
        obj.y = y;
        obj.updateBounds();
        return obj;
    }

    /**
     * A fresh player, with lives and health full again.
     */
    public static GameObject createPlayer() {
        resetState();
        return create(30);
    }

    /**
     * The home's travel marker (type 14) for a cell: id is its marker id, link the travel
     * destination. The caller places it, so it joins no list here.
     */
    public static GameObject spawnItem(int id, int link, int x, int y, int state) {
        GameObject obj = create(14);
        obj.param = id;
        obj.link = link;
        obj.state = state;
        obj.spawnAt(x, y, 0);
        return obj;
    }

    public static GameObject spawnObject(int type, int x, int y, int mode) {
        GameObject obj = create(type);
        obj.spawnAt(x, y, mode);
        GameWorld.objects.append(obj);
        return obj;
    }

    /**
     * An unseen wall over the box x, y, w, h.
     */
    public static void spawnArea(int x, int y, int w, int h) {
        spawnBox(17, x, y, w, h).visible = false;
    }

    public static void spawnTrigger(int state, int x, int y, int w, int h, int param) {
        GameObject obj = spawnBox(50, x, y, w, h);
        obj.state = state;
        obj.param = param;
    }

    private static GameObject spawnBox(int type, int x, int y, int w, int h) {
        GameObject obj = create(type);
        obj.width = w;
        obj.height = h;
        obj.spawnAt(x + w / 2, y + h, 0);
        GameWorld.objects.append(obj);
        return obj;
    }

    /**
     * param is the first image of the effect's four frames.
     */
    public static void spawnEffect(int type, int x, int y, int param) {
        GameObject obj = createAt(x, y);
        obj.type = type;
        obj.param = param;
        GameWorld.objects.append(obj);
    }

    /**
     * No sound effects ship, so the cue is silent.
     */
    public static void playSound(int id) {
    }

    /**
     * Draws image id image + frame with its bottom centre at x, y (flags 1: its centre). A tint of 0
     * or more marks the sprite with that tint's colour (the player's colour, chosen in scene 53).
     */
    public static void paintSprite(ResourceSection g, int image, int x, int y, int frame, int tint, int flags) {
        int id = image + frame;
        g.drawImage(id, x, y, (flags & 1) != 0 ? 3 : 33);
        if (tint >= 0) {
            g.color = TINTS[tint & 3];
            int badgeY = (flags & 1) != 0 ? y : y - ResourceSection.imageHeight(id) / 2;
            g.fillRect(x - 2, badgeY - 2, 4, 4);
        }
    }

    /**
     * A new game: no coins, gems or score, lives and health from GameWorld, nothing carried or shown.
     */
    public static void resetState() {
        coins = 0;
        gems = 0;
        score = 0;
        lives = GameWorld.startLives;
        health = GameWorld.heartCapacity;
        shieldLevel = -1;
        effectTimer = 0;
        fadeTimer = 0;
        introTicks = 0;
        controlled = null;
        dragged = null;
        dragTarget = null;
        popup = null;
    }

    /**
     * Reads what write wrote; null at the -1 that ends a list.
     */
    public static GameObject read(DataInputStream in) throws Exception {
        int type = in.readByte();
        if (type == -1) {
            return null;
        }
        GameObject obj = create(type);
        obj.state = in.readByte();
        int flags = in.readByte();
        obj.visible = (flags & 1) != 0;
        obj.facing = flags >> 1 & 1;
        obj.x = obj.homeX = in.readShort();
        obj.y = obj.homeY = in.readShort();
        int w = in.readShort();
        int h = in.readShort();
        // 0 keeps the sprite's size
        if (w > 0) {
            obj.width = w;
            obj.height = h;
        }
        obj.param = in.readShort();
        obj.counter = in.readShort();
        obj.link = in.readShort();
        if (type == 30) {
            coins = in.readShort();
            gems = in.readShort();
            score = in.readInt();
            lives = in.readByte();
            health = in.readByte();
            playerTint = in.readByte();
            playerFrame = in.readByte();
            playerName = in.readUTF();
        }
        obj.updateBounds();
        return obj;
    }

    /**
     * type, state, flags (1 visible, 2 facing left) as bytes; x, y, width, height, param, counter,
     * link as shorts; the player adds coins and gems (shorts), score (int), lives, health, tint, frame
     * (bytes) and the name (UTF). Effects and unseen walls are made again, not kept.
     */
    public final void write(DataOutputStream out) throws Exception {
        if (this.type == 59 || this.type == 17 && !this.visible) {
            return;
        }
        out.writeByte(this.type);
        out.writeByte(this.state);
        out.writeByte((this.visible ? 1 : 0) | this.facing << 1);
        out.writeShort(this.x);
        out.writeShort(this.y);
        out.writeShort(this.width);
        out.writeShort(this.height);
        out.writeShort(this.param);
        out.writeShort(this.counter);
        out.writeShort(this.link);
        if (this.type == 30) {
            out.writeShort(coins);
            out.writeShort(gems);
            out.writeInt(score);
            out.writeByte(lives);
            out.writeByte(health);
            out.writeByte(playerTint);
            out.writeByte(playerFrame);
            out.writeUTF(playerName);
        }
    }

    private static int sprite(int type) {
        if (type >= 31 && type <= 38) {
            return 2120 + type - 31;
        }
        if (type >= 70 && type <= 99) {
            return 2130 + type - 70;
        }
        switch (type) {
            case 0:
                return 2111;
            case 1:
                return 2109;
            case 3:
                return 2110;
            case 10:
                return 2106;
            case 11:
                return 2107;
            case 14:
                return 2113;
            case 17:
            case 24:
                return 2108;
            case 20:
                return 2104;
            case 22:
                return 2114;
            case 30:
                return 2100;
            case 41:
            case 42:
                return 2116 + type - 41;
            case 50:
                return 2112;
            default:
                return 0;
        }
    }

    public final void updateBounds() {
        this.left = this.x - this.width / 2;
        this.right = this.left + this.width - 1;
        this.top = this.y - this.height;
        this.bottom = this.y - 1;
    }

    public final int centerX() {
        return (this.left + this.right) / 2;
    }

    public final int centerY() {
        return (this.top + this.bottom) / 2;
    }

    public final boolean intersectsBox() {
        return this.right >= GameWorld.boxLeft && this.left <= GameWorld.boxRight && this.bottom >= GameWorld.boxTop && this.top <= GameWorld.boxBottom;
    }

    private boolean overlaps(GameObject other) {
        return other != null && other.right >= this.left && other.left <= this.right && other.bottom >= this.top && other.top <= this.bottom;
    }

    /**
     * Places the object with its feet at x, y. mode's high byte, when set, is facing + 1; the low
     * bits are not used here.
     */
    public final void spawnAt(int x, int y, int mode) {
        this.x = x;
        this.y = y;
        this.setMode(mode);
        this.updateBounds();
        // the player comes back here after losing a life
        if (this.type == 30) {
            this.homeX = x;
            this.homeY = y;
        }
    }

    public final void setMode(int mode) {
        if (mode >> 8 != 0) {
            this.facing = (mode >> 8) - 1 & 1;
        }
        this.vx = 0;
        this.vy = 0;
        this.walkTicks = 0;
    }

    /**
     * A marker lights up as something arrives at it.
     */
    public final void activate() {
        playSound(14);
        spawnEffect(59, this.x, this.y - 8, 798);
    }

    public final boolean isBusy() {
        return this == dragged || this == controlled;
    }

    /**
     * Shows this hidden object (a gem bonus's reward) with effect over it.
     */
    public final void attach(GameObject effect) {
        this.visible = true;
        GameWorld.objects.append(effect);
    }

    /**
     * After a load a moving platform starts over from its first point.
     */
    public final void restore() {
        this.x = this.link;
        this.facing = 0;
        this.updateBounds();
    }

    public final void say(String text) {
        this.speech = text;
        this.speechTicks = text == null ? 0 : text.length() + 20;
        if (text != null) {
            popup = this;
        } else if (popup == this) {
            popup = null;
        }
    }

    /**
     * An item's name (pieceTable variant 0), or a creature's (texts 199 on).
     */
    public final String name() {
        return TextTable.text(this.type >= 70 ? GameWorld.textIndex(this.type, 0) : 199 + this.type - 31);
    }

    /**
     * Creatures turn around now and then.
     */
    public final void animate() {
        if (this.type >= 31 && this.type <= 38 && Util.random(40) == 0) {
            this.facing ^= 1;
        }
    }

    public final void tick() {
        if (this.speechTicks > 0 && --this.speechTicks == 0) {
            this.say(null);
        }
        switch (this.type) {
            case 0:
                // an open gate stays open while the player stands in it
                if (this.counter > 0 && --this.counter == 0 && this.overlaps(GameWorld.player)) {
                    this.counter = 1;
                }
                return;
            case 1:
                this.fall();
                return;
            case 14:
                if (this.counter > 0 && --this.counter == 0) {
                    this.state = 0;
                }
                return;
            case 20:
                this.walk(2);
                this.fall();
                return;
            case 22: {
                // moves back and forth between link and link + param, carrying a player standing on it
                int step = this.facing == 0 ? 1 : -1;
                if (this.x + step < this.link || this.x + step > this.link + this.param) {
                    this.facing ^= 1;
                    step = -step;
                }
                GameObject player = GameWorld.player;
                boolean carried = player != null && player.bottom == this.top - 1 && player.right >= this.left && player.left <= this.right;
                this.x += step;
                this.updateBounds();
                if (carried) {
                    player.moveX(step);
                }
                return;
            }
            case 30:
                this.tickPlayer();
                return;
            case 59:
                if (--this.counter <= 0) {
                    this.remove();
                }
                return;
            default:
                if (this.type >= 31 && this.type <= 38) {
                    this.animate();
                    this.walk(1);
                    this.fall();
                }
                return;
        }
    }

    private void tickPlayer() {
        if (fadeTimer > 0) {
            // A life was lost: once the pause ends the player starts again at the last spawn point,
            // while lives remain. At 0 lives GameWorld raises game over.
            if (--fadeTimer == 0 && lives > 0) {
                health = GameWorld.heartCapacity;
                effectTimer = 30;
                this.spawnAt(this.homeX, this.homeY, 0);
            }
            return;
        }
        if (effectTimer > 0) {
            effectTimer--;
        }
        if (introTicks > 0 && --introTicks == 0 && controlled == this) {
            controlled = null;
        }
        if (GameWorld.level == -1 && GameWorld.editMode != 0) {
            return;
        }
        // Walks while left or right is held (mode goes back to 0 when the key is released). In the
        // air the player keeps going the way it jumped.
        if (this.isFree() && (GameState.mode == 1 || GameState.mode == 2)) {
            this.facing = 2 - GameState.mode;
            this.walkTicks = Math.max(this.walkTicks, 1);
        }
        if (this.walkTicks > 0) {
            this.walkTicks--;
            this.vx = this.facing == 0 ? 4 : -4;
        } else if (this.standing && this.vy >= 0) {
            this.vx = 0;
        }
        this.moveX(this.vx);
        this.fall();
        if (fadeTimer == 0) {
            this.touch();
        }
    }

    private boolean isFree() {
        return introTicks == 0 && controlled != this && !Dialogs.isActive();
    }

    /**
     * The player's answer to a key: left and right walk, up travels from a marker that leads
     * somewhere or opens gates beside the player, and up or fire jumps.
     */
    public final void control() {
        if (this.type != 30 || fadeTimer > 0 || !this.isFree()) {
            return;
        }
        int key = GameState.mode;
        if (key == 1 || key == 2) {
            this.facing = 2 - key;
            this.walkTicks = 3;
        } else if (key == 3) {
            for (GameObject obj = (GameObject) GameWorld.objects.next; obj != GameWorld.objects; obj = (GameObject) obj.next) {
                if (obj.type == 14 && obj.link != 0 && this.overlaps(obj)) {
                    GameWorld.startTravel(obj.link);
                    return;
                }
            }
            GameWorld.setSelectionBounds(this.left - 4, this.top, this.width + 8, this.height);
            GameWorld.resetCooldowns(45);
        }
        if ((key == 3 || key == 5) && this.onGround()) {
            this.vy = -11;
            playSound(30);
        }
    }

    /**
     * What the player touches: coins, gems and items are taken, an enemy hurts, a marker that leads
     * somewhere or a creature speaks up, and a trigger acts as the player steps in.
     */
    private void touch() {
        GameObject touched = null;
        GameObject entered = null;
        for (GameObject obj = (GameObject) GameWorld.objects.next; obj != GameWorld.objects; obj = (GameObject) obj.next) {
            boolean touching = obj.visible && this.overlaps(obj);
            if (obj.type == 50) {
                if (touching && !obj.inside) {
                    entered = obj;
                }
                obj.inside = touching;
            } else if (touching) {
                touched = obj;
            }
        }
        if (touched != null) {
            int type = touched.type;
            if (type == 10 || type == 11) {
                touched.remove();
                playSound(type);
                if (type == 10) {
                    score += 10;
                    // GameObject.coins rises when the flying coin lands on the counter
                    GameWorld.addFlyingCoin(touched.x - GameWorld.scrollX, touched.centerY() - GameWorld.scrollY, 0);
                } else {
                    score += 50;
                    gems++;
                }
            } else if (type == 20 && effectTimer == 0) {
                // a hit knocks the player up and away, and spares it for a moment
                playSound(20);
                effectTimer = 20;
                this.vx = touched.x < this.x ? 4 : -4;
                this.vy = -5;
                health -= 4;
                if (health <= 0) {
                    this.die();
                }
            } else if ((type == 14 && touched.link != 0 || type >= 31 && type <= 38) && touched.speech == null) {
                touched.say(type == 14 ? TextTable.text(700) : touched.name());
            } else if (type >= 70 && type <= 99 && GameWorld.level != -1) {
                // items in the home are placed ones, not for taking
                touched.remove();
                GameWorld.collectItem(type);
                GameWorld.inventory.append(touched);
                score += 100;
                playSound(type);
                MenuScreen.createIconScreen(TextTable.text(GameWorld.textIndex(type, 1)), touched);
            }
        }
        if (entered != null) {
            GameWorld.trigger(entered);
        }
    }

    private void die() {
        health = 0;
        if (lives > 0) {
            lives--;
        }
        fadeTimer = 20;
        this.vx = 0;
        this.vy = 0;
    }

    /**
     * Pushed by the box being tested (a player walking into it): moves out of that box if the way is
     * free. The box is put back after, since the test that pushes goes on with it.
     */
    public final void push() {
        int boxLeft = GameWorld.boxLeft;
        int boxTop = GameWorld.boxTop;
        int boxRight = GameWorld.boxRight;
        int boxBottom = GameWorld.boxBottom;
        int dx = boxLeft + boxRight < this.left + this.right ? boxRight - this.left + 1 : boxLeft - this.right - 1;
        if (!this.blocked(2, dx, 0)) {
            this.x += dx;
            this.updateBounds();
        }
        GameWorld.setSelectionBounds(boxLeft, boxTop, boxRight - boxLeft + 1, boxBottom - boxTop + 1);
    }

    /**
     * Tests this object's box moved by dx, dy. Mode 2 leaves out the jump-through tiles
     * (GameWorld.passMin..passMax), mode 1 tests only them; see GameWorld.hasCollision.
     */
    private boolean blocked(int mode, int dx, int dy) {
        GameWorld.collisionMode = (byte) mode;
        GameWorld.ignoredObject = this;
        return GameWorld.isAreaBlocked(this.left + dx, this.top + dy, this.width, this.height);
    }

    /**
     * Something holds the feet: solid ground or objects right below, or a jump-through tile that
     * the feet are not already inside.
     */
    private boolean onGround() {
        return this.blocked(2, 0, 1) || this.blocked(1, 0, 1) && !this.blocked(1, 0, 0);
    }

    /**
     * Moves one pixel at a time, stopping at the map edges and at anything in the way. The player
     * pushes type 1 blocks first and then tests the way again. False when stopped.
     */
    private boolean moveX(int dx) {
        int step = dx < 0 ? -1 : 1;
        for (int n = Math.abs(dx); n > 0; n--) {
            if (this.type == 30) {
                GameWorld.pushObjects = true;
                this.blocked(2, step, 0);
            }
            if (this.left + step < 0 || this.right + step >= GameWorld.instance.width || this.blocked(2, step, 0)) {
                return false;
            }
            this.x += step;
            this.updateBounds();
        }
        return true;
    }

    /**
     * Gravity. Falling off the map costs the player a life and removes anything else.
     */
    private void fall() {
        this.standing = this.vy >= 0 && this.onGround();
        if (this.standing) {
            this.vy = 0;
            return;
        }
        this.vy = Math.min(this.vy + 1, 8);
        int step = this.vy < 0 ? -1 : 1;
        for (int n = Math.abs(this.vy); n > 0; n--) {
            if (step < 0 ? this.blocked(2, 0, -1) : this.onGround()) {
                // the player's head breaks a type 3 block
                GameObject block;
                if (step < 0 && this.type == 30 && GameWorld.hitTile == -3 && (block = GameWorld.findObjectAt(this, this.left, this.top - 1, this.width, 1)) != null && block.type == 3) {
                    block.state = 1;
                    score += 10;
                    spawnEffect(59, block.x, block.centerY(), 798);
                }
                this.vy = 0;
                break;
            }
            this.y += step;
            this.updateBounds();
        }
        if (this.top > GameWorld.instance.height) {
            if (this.type != 30) {
                this.remove();
            } else if (fadeTimer == 0) {
                this.die();
            }
        }
    }

    /**
     * Walks at speed, turning at anything in the way and, outside the home, where the ground ends.
     */
    private void walk(int speed) {
        int ahead = this.facing == 0 ? this.right + 1 : this.left - 1;
        if (!this.moveX(this.facing == 0 ? speed : -speed) || this.standing && GameWorld.level != -1 && !GameWorld.hasTileAt(ahead, this.bottom + 1)) {
            this.facing ^= 1;
        }
    }

    public final void paint(ResourceSection g) {
        int image = sprite(this.type);
        int frame = 0;
        switch (this.type) {
            case 0:
                // an open gate is not drawn
                if (this.counter > 0) {
                    return;
                }
                break;
            case 3:
                if (this.state != 0) {
                    return;
                }
                break;
            case 14:
                // blinks while something arrives
                if (this.state == 4 && this.counter % 4 < 2) {
                    return;
                }
                break;
            case 20:
                frame = GameState.frame / 3 % 2;
                break;
            case 30:
                // blinks after a hit, and is gone while a lost life pauses
                if (fadeTimer > 0 || effectTimer % 2 == 1) {
                    return;
                }
                frame = !this.standing ? 3 : this.vx != 0 ? 1 + GameState.frame / 2 % 2 : 0;
                break;
            case 50:
                // a switch shows as a lever, doors as doors, other triggers not at all
                if (this.state == 3) {
                    image = 2115;
                } else if (this.state != 0 && this.state != 5 && this.state != 6) {
                    return;
                }
                break;
            default:
                if (image == 0) {
                    return;
                }
                break;
        }
        int screenX = this.x - GameWorld.scrollX;
        int screenY = this.y - GameWorld.scrollY;
        paintSprite(g, image, screenX, screenY, frame, this.type == 30 ? playerTint : -1, 0);
        // an eye on the side the walker faces
        if (this.type == 20 || this.type >= 30 && this.type <= 38) {
            g.color = 0;
            g.fillRect(this.facing == 0 ? screenX + 2 : screenX - 4, screenY - this.height + 4, 2, 2);
        }
    }

    /**
     * Drawn over the front tiles: effects.
     */
    public final void paintOverlay(ResourceSection g) {
        if (this.type == 59) {
            g.drawImage(this.param + Math.min(3, (8 - this.counter) / 2), this.x - GameWorld.scrollX, this.y - GameWorld.scrollY, 3);
        }
    }

    /**
     * What say put up, in a box above the object.
     */
    public final void paintPopup(ResourceSection g) {
        if (this.speech == null) {
            return;
        }
        int padding = Util.framePadding(3);
        int boxWidth = ResourceSection.stringWidth(1, this.speech) + padding * 2;
        int boxHeight = GameState.lineHeight + padding * 2;
        int boxX = Util.clamp(0, this.x - GameWorld.scrollX - boxWidth / 2, 240 - boxWidth);
        int boxY = Math.max(0, this.top - GameWorld.scrollY - boxHeight - 4);
        Util.drawFrame(g, boxX, boxY, boxWidth, boxHeight, 3);
        g.setFont(1);
        g.textStyle = 2;
        g.drawString(this.speech, boxX + padding, boxY + padding + ResourceSection.fontOffset(1), 20);
    }
}
