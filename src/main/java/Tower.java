/*
 * Holds one actor's stats, position, sprite frames and timers. The (index, id) constructor reads a
 * fixed record from GameCanvas.actorData through the readPos cursor, loads frames and calls
 * reset(); the copy constructor copies only position, hitbox, speed, side and direction.
 * performAction starts a timed action, such as a hit or a skill cast that adds an Attack to
 * GameCanvas.effects, and update() ends it once actionTimer reaches actionDuration. setDirection
 * turns key directions into facings through face(), step() and moveWithin() move the actor, and
 * draw() renders the shadow, the health bar and a frame picked from drawMode, animMode and
 * direction.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower
{

    int level,exp;

    int gold = 300;

    int hp,maxHp;

    int mana = 100;

    int maxMana = 100;

    int stamina = 100;

    int maxStamina = 100;

    int attack;

    int defense;

    int hitRate = 70;

    int statPoints;

    int skillPoints;

    int strength;

    int agility;

    int vitality;

    int energy;

    int id;

    String deathScript;

    /**
     * Attack kind passed to Attack when this actor casts; performAction forces it to 2 for actors
     * not on side 1.
     */
    int skill;

    boolean active;

    boolean alive;

    /**
     * Side 1 shots hit other actors, and side 1 straight lunges are shorter but last longer. Shots
     * from any other side can hit only the player.
     */
    int side;

    private boolean showingMessage;

    int messageDuration;

    /**
     * Reset to 0 only when a message expires, so a new showMessage during one continues the old
     * count.
     */
    int messageTimer;

    String[] messageLines;

    /**
     * 1 from the start of an action until update() ends it; draw() shows the lunge only while it
     * is 1.
     */
    public int busy;

    /**
     * 0 means idle; performAction accepts a new action only then.
     */
    public byte pendingAction;

    /**
     * Both are in frameDelay units. actionTimer must also have reached actionDuration before a new
     * action is accepted.
     */
    int actionTimer;

    int actionDuration;

    int width,height;

    int animMode;

    int frameCount;

    int speed;

    public boolean interactive;

    /**
     * 0 picks frames by direction row and frameIndex column, and 1 picks them by animMode; any
     * other value draws no sprite.
     */
    int drawMode;

    /**
     * The two key directions a diagonal is walked along. setDirection writes them for diagonal
     * keys only, and other keys leave the last pair.
     */
    byte diagonalSteps[] = new byte[2];

    /**
     * A value above 4 halves vertical moves in step() and moveWithin().
     */
    int heading;

    String spriteName;

    String talkScript;

    /**
     * Offsets that moveWithin() keeps inside its bounds; reset() zeroes them.
     */
    int offsetX;

    int offsetY;

    int posX;

    int posY;

    /**
     * Column within a direction's row in drawMode 0. step() advances it on even ticks and wraps it
     * at frameCount.
     */
    int frameIndex;

    byte direction;

    Image[] frames;

    /**
     * Hitbox relative to posX, posY, used by contains() and the shadow. The constructor moves it
     * up 4 and makes it 2 taller.
     */
    int hitOffsetX;

    int hitOffsetY;

    int hitWidth;

    int hitHeight;

    /**
     * Counts draw() calls. performAction zeroes it, so draw()'s first ticks after an action show
     * the lunge frames.
     */
    long tickCount;

    /**
     * Position at the last draw, used to tell walking from standing.
     */
    int lastDrawX;

    int lastDrawY;

    int frameNo;

    int healthBarTimer = 2000;

    /**
     * Lunge offset set by face() and added to the sprite for a few ticks after an action starts.
     */
    byte dx;

    byte dy;

    /**
     * Copies only side, position, hitbox, speed and direction. Other fields keep their defaults,
     * so frames is null, hp is 0 and alive is false.
     */
    public Tower(Tower src)
    {


        side = src.side;
        posX = src.posX;
        posY = src.posY;
        hitOffsetX = src.hitOffsetX;
        hitOffsetY = src.hitOffsetY;
        hitWidth = src.hitWidth;
        hitHeight = src.hitHeight;
        speed = src.speed;
        direction = src.direction;
    }

    public Tower(int index, int id)
    {
        busy = 0;
        pendingAction = 0;
        this.id = id;
        // Fixed-size records in the shared data table, read field by field
        readPos = 2 + index * GameCanvas.recordSize;


        // The record's first byte is skipped. The fields follow as a drawMode byte; hp, maxHp,
        // attack and defense as 2-byte shorts; width, height, animMode, frameCount, speed and an
        // interactive flag as bytes; four hitbox bytes; then three 8-byte names, 44 bytes in all.
        readByte();

        drawMode = readByte();

        hp = readShort();

        maxHp = readShort();

        attack = readShort();

        defense = readShort();

        // Bytes are signed, so stored values above 127 read back as negative.
        width = readByte();

        height = readByte();

        animMode = readByte();

        frameCount = readByte();

        speed = readByte();

        // Only a stored 1 sets interactive; anything else leaves it false.
        if (readByte() == 1)
            interactive = true;

        hitOffsetX = readByte();

        hitOffsetY = readByte();

        hitWidth = readByte();

        hitHeight = readByte();

        // For example, a stored offset of 10 and height of 12 become 6 and 14.
        hitOffsetY -= 4;
        hitHeight += 2;

        spriteName = readName();
        talkScript = readName();
        deathScript = readName();


        PakArchive archive;
        // A sprite is loaded from mainPak if that archive lists it; otherwise it comes from
        // commonPak.
        if (GameCanvas.mainPak.indexOf(spriteName) >= 0)
            archive = GameCanvas.mainPak;
        else
            archive = GameCanvas.commonPak;
        // Cells are cut at the record's width and height.
        frames = GameCanvas.loadCachedImages(archive, spriteName, width, height);


        // Every actor built from a record starts at 0, 0 facing 1, alive and active.
        reset();

    }
    /**
     * Read cursor into GameCanvas.actorData. Each read advances it by the bytes it consumes, so
     * the read order in the constructor must match the record layout.
     */
    int readPos;


private byte readByte()
    {
        byte value = GameCanvas.actorData[readPos];
        readPos++;
        return value;
    }

    /**
     * Big-endian and unsigned: masking stops sign extension, so bytes 0x01, 0x2C give 300, and the
     * range is 0 to 65535.
     */
    private int readShort()
    {
        byte hi = GameCanvas.actorData[readPos];
        readPos++;
        byte lo = GameCanvas.actorData[readPos];
        readPos++;
        return (hi & 0xFF) << 8 | (lo & 0xFF);
    }
   // Names are stored as 8-byte fields; blank means none
   private String readName()
{
        String raw = new String(GameCanvas.actorData,
            readPos, 8);

        readPos += 8;
        // trim strips padding of spaces and zero bytes. A name that remains gets a leading slash
        // as a resource path, so "hero" becomes "/hero".
        String name = raw.trim();

        if(name.length()>0)
            return "/" + name;
        else
            return null;

    }

    public final void reset()
    {
        offsetY = 0;
        offsetX = 0;
        posY = 0;
        posX = 0;
        direction = 1;
        alive = true;
        active = true;
    }

    public final void showHealthBar()
    {
        healthBarTimer = 0;
    }

    /**
     * Wraps the text to two thirds of the screen width, which is 160 on a 240-wide screen; draw()
     * hides it once messageTimer passes duration.
     */
    public final void showMessage(String text, int duration)
    {
        messageLines = GameCanvas.wrapText(text, GameCanvas.screenWidth - GameCanvas.screenWidth / 3);
        messageDuration = duration;
        showingMessage = true;
    }

    public final void hideMessage()
    {
        showingMessage = false;
        GameCanvas.scriptMode = 3;
    }

    /**
     * Starts an action only when the actor is idle and the previous action's time is up; otherwise
     * the call is ignored. Action 1 calls hitActor at once, action 3 casts the skill, and 2, 4 or
     * any other value just keep the actor busy for duration.
     */
    public final void performAction(byte action, int duration)
    {
        if (pendingAction == 0 && actionTimer >= actionDuration)
        {
            pendingAction = action;
            actionDuration = duration;
            actionTimer = 0;
            busy = 1;
            tickCount = 0;
            switch (pendingAction)
            {
                case 1:
                    GameMidlet.game.hitActor(this);
                    break;
                case 2:
                case 4:
                default:
                    break;
                case 3:
                    // The cost is the skill's stat 5. The Attack is only spawned when stat 1 of
                    // GameCanvas.equippedSkill is 1 or 2, yet mana is paid whenever it is enough.
                    int skillCost = GameCanvas.getSkillStat(skill, 5);
                    int skillLevel = GameCanvas.getSkillStat(GameCanvas.equippedSkill, 1);
                    // Units on sides other than 1 attack for free, and their skill is
                    // permanently set to 2.
                    if (side != 1)
                    {
                        skillCost = 0;
                        skill = 2;
                    }
                    if (mana >= skillCost)
                    {
                        if (skillLevel == 2 || skillLevel == 1)
                        {
                            // The Attack starts at this actor's position, and GameCanvas.effects
                            // holds it for later updates and drawing.
                            Attack attack = new Attack((byte)0, this, GameMidlet.game, posX, posY);
                            GameCanvas.effects.addElement(attack);
                        }
                        mana -= skillCost;
                    }
                    else
                    {
                        // When mana is short, a message is shown over this actor for 500
                        // frameDelay units.
                        showMessage("\u9B54\u6CD5\u4E0D\u8DB3", 500);
                    }
                    break;
            }
        }
    }

    /**
     * Called each frame and advances both timers by frameDelay. An action ends on the first frame
     * its time is reached, which frees the actor for the next performAction.
     */
    public final void update()
    {
        // healthBarTimer counts up from the last showHealthBar(). It starts at 2000, so the
        // health bar stays hidden until the first showHealthBar().
        healthBarTimer += GameCanvas.frameDelay;
        actionTimer += GameCanvas.frameDelay;
        if (pendingAction != 0 && actionTimer >= actionDuration)
        {
            pendingAction = 0;
            busy = 0;
        }

    }

    public final void drawMessage(Graphics g)
    {
        if (showingMessage)
        {
            // Lines stack upward from the actor: the block is offset 15 per line but the lines are
            // drawn 14 apart, so three lines start 45 above posY on screen.
            int baseY = (posY + GameMidlet.game.viewOffsetY) - (messageLines.length * 15);
            int baseX = posX + GameMidlet.game.viewOffsetX + width / 2;
            g.setColor(0);
            for (int i = 0; i < messageLines.length; i++)
            {
                int textX = (GameCanvas.screenWidth - GameCanvas.textWidth(messageLines[i], GameCanvas.smallFont)) / 2;
                int drawX = textX + (baseX - GameCanvas.screenWidth / 2) / 2;
                int drawY = baseY + i * 14;
                GameCanvas.drawOutlinedText(g, messageLines[i], drawX, drawY, 0, 0xffff00);
            }

        }
    }

    /**
     * Order matters here. The message timer runs first, tickCount rises before the lunge test, and
     * the shadow and health bar are drawn before the sprite so that the sprite covers them.
     */
    public final void draw(Graphics g, int viewX, int viewY)
    {
        if (showingMessage)
        {
            messageTimer += GameCanvas.frameDelay;
            if (messageTimer > messageDuration)
            {
                hideMessage();
                messageLines = null;
                messageTimer = 0;
            }
        }
        tickCount++;
        int drawX = posX + viewX;
        int drawY = posY + viewY;
        byte shiftX = 0,shiftY = 0;
        // The first draw after an action sees tickCount 1, so other sides lunge for 2 draws and
        // side 1 lunges for 5.
        if (busy == 1 && tickCount <= 2 && side != 1)
        {
            shiftX = dx;
            shiftY = dy;
        }
        if (busy == 1 && tickCount <= 5 && side == 1)
        {
            shiftX = dx;
            shiftY = dy;
        }
        g.setColor(0);

        // A black ellipse across the hitbox, 6 lower and 3 shorter, drawn as a shadow.
        g.fillArc(posX + viewX + hitOffsetX, (posY + viewY + hitOffsetY) + 6, hitWidth, hitHeight - 3, 0, 360);
        // The bar is shown for one second after showHealthBar() and is 20 pixels wide at full hp;
        // hp 50 of 200 gives 5 pixels. maxHp must not be 0 here.
        if (healthBarTimer >= 0 && healthBarTimer < 1000)
        {
            g.setColor(0xff0000);
            // The bar is centred over the sprite: a 16-wide actor starts it 2 to the left of
            // drawX, and the outline sits 1 outside it.
            g.fillRect(drawX - (20 - width) / 2, drawY - 3, hp * 20 / maxHp, 3);
            g.setColor(0);
            g.drawRect(drawX - (20 - width) / 2 - 1, (drawY - 4), 21, 4);
        }

        // Alternates 0 and 1 by tickCount only when the actor has moved since the last draw;
        // standing still uses 0.
        int walkFrame = 0;
        if (lastDrawX != posX || lastDrawY != posY)
            walkFrame = (int)(tickCount % 2L);

        switch (drawMode)
        {
            case 0:
                // There is one row per facing: direction 3 with frameCount 4 and frameIndex 1
                // gives frame 9. An index past the end clamps to the last frame.
                frameNo = (direction - 1) * frameCount + frameIndex;
                if (frameNo >= frames.length)
                    frameNo = frames.length - 1;
                GameCanvas.drawImage(g, frames[frameNo], drawX + shiftX, drawY + shiftY);
                break;
            case 1:
                int frameIndex = 0;
                int flag = 0;
                switch (animMode)
                {


                    // Four cells: 0 down, 1 and 2 a side walk, and 3 up. Facing 4 mirrors the side
                    // cells with flipMode, and down or up alternate as mirrored on walking ticks.
                    case 4:
                        switch (direction)
                        {
                            case 1:
                                frameIndex = 0;
                                if (walkFrame == 0)
                                    flag = 0;
                                else
                                    flag = GameCanvas.flipMode;
                                break;
                            case 2:
                                frameIndex = 1 + walkFrame;
                                break;
                            case 3:
                                frameIndex = 3;
                                if (walkFrame == 0)
                                    flag = 0;
                                else
                                    flag = GameCanvas.flipMode;
                                break;
                            case 4:
                                frameIndex = 1 + walkFrame;
                                flag = GameCanvas.flipMode;
                                break;
                        }
                        GameCanvas.drawRotatedImage(g, frames[frameIndex], drawX + shiftX, drawY + shiftY, flag);

                        lastDrawX = posX;
                        lastDrawY = posY;
                        return;
                    // Ten cells in two walk rows of five, so frames needs at least 10. Facings 4,
                    // 6 and 8 mirror the cells of 2, 5 and 7. A side 1 actor in its first 2 draws
                    // of an action shows a fixed attack cell instead.
                    case 8:
                        switch (direction)
                        {
                            case 1:
                                frameIndex = walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 5;
                                break;
                            case 2:
                                frameIndex = 1 + walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 3;
                                break;
                            case 3:
                                frameIndex = 2 + walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 4;
                                break;
                            case 4:
                                frameIndex = 1 + walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 3;
                                flag = GameCanvas.flipMode;
                                break;
                            case 5:
                                frameIndex = 4 + walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 1;
                                break;
                            case 6:
                                frameIndex = 4 + walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 9;
                                flag = GameCanvas.flipMode;
                                break;
                            case 7:
                                frameIndex = 3 + walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 5;
                                break;
                            case 8:
                                frameIndex = 3 + walkFrame * 5;
                                if (side == 1 && tickCount <= 2 && busy == 1)
                                    frameIndex = 0;
                                flag = GameCanvas.flipMode;
                                break;
                        }
                        GameCanvas.drawRotatedImage(g, frames[frameIndex], drawX + shiftX, drawY + shiftY, flag);
                        lastDrawX = posX;
                        lastDrawY = posY;
                        return;
                }
            // Any animMode other than 4 or 8 falls out to here and draws no sprite.
            default:
                break;
        }


        // Saved so the next draw can tell whether the actor moved.
        lastDrawX = posX;
        lastDrawY = posY;


    }

    /**
     * Moves posX or posY for key directions 1 up, 2 right, 3 down and 4 left, and advances the
     * walk column on even ticks.
     */
    public final void step(int direction)
    {
        if (tickCount % 2l == 0)
            frameIndex++;
        if (frameIndex >= frameCount)
            frameIndex = 0;
        int moveSpeed = speed;
        // Only vertical moves are halved on a diagonal heading (above 4), e.g. speed 5 becomes 2;
        // horizontal moves always use full speed.
        if (heading > 4)
            moveSpeed /= 2;
        switch (direction)
        {
            case 1:
                posY -= moveSpeed;
                break;
            case 2:
                posX += speed;
                break;
            case 3:
                posY += moveSpeed;
                break;
            case 4:
                posX -= speed;
                break;
        }
    }

    /**
     * Moves offsetX or offsetY toward the bounds and calls step() so that posX and posY move too.
     * The bound is tested before moving, so one step can overshoot: offsetY 3 with minY 0 and
     * speed 5 ends at -2.
     */
    public final void moveWithin(int direction, int minX, int minY, int maxX, int maxY)
    {
        int moveSpeed = speed;
        if (heading > 4)
            moveSpeed /= 2;
        switch (direction)
        {
            case 1:
                if (offsetY > minY)
                {
                    offsetY -= moveSpeed;
                    step(direction);
                }
                break;

            case 2:
                if (offsetX < maxX)
                {
                    offsetX += speed;
                    step(direction);
                }
                break;
            case 3:
                if (offsetY < maxY)
                {
                    offsetY += moveSpeed;
                    step(direction);
                }
                break;
            case 4:
                if (offsetX > minX)
                {
                    offsetX -= speed;
                    step(direction);
                }
                break;
        }
    }

    /**
     * Inclusive hitbox test; a dead actor never contains a point.
     */
    public final boolean contains(int px, int py)
    {
        if (alive && px >= posX + hitOffsetX && py >= posY + hitOffsetY && px <= posX + hitOffsetX + hitWidth && py <= posY + hitOffsetY + hitHeight)
            return true;
        return false;
    }

    /**
     * Inclusive test against the whole width by height sprite area from posX, posY. Attack uses it
     * for hits, and dead actors never match.
     */
    public final boolean isInBody(int px, int py)
    {
        if (alive && px >= posX && py >= posY && px <= posX + width && py <= posY + height)
            return true;
        return false;
    }

    /**
     * Facings 1 to 4 are down, left, up and right, as canMove, advanceActor and Attack use them.
     * The recoil offset lunges toward the facing: 2 pixels for side 1, 4 for other sides.
     * Diagonals always use 2.
     */
    public final void face(int direction)
    {
        // Both are cleared so that a straight facing lunges along one axis only.
        dy = 0;
        dx = 0;

        switch (direction)
        {
            case 1:

                this.direction = 1;
                if (side == 1)
                    dy = 2;
                else
                    dy = 4;
                break;
            case 2:

                this.direction = 2;
                if (side == 1)
                    dx = -2;
                else
                    dx = -4;
                break;
            case 3:

                this.direction = 3;
                if (side == 1)
                    dy = -2;
                else
                    dy = -4;
                break;
            case 4:
                this.direction = 4;
                if (side == 1)
                    dx = 2;
                else
                    dx = 4;
                break;
            case 5:
                this.direction = 5;
                dx = -2;
                dy = -2;
                break;
            case 6:
                this.direction = 6;
                dx = 2;
                dy = -2;
                break;
            case 7:
                this.direction = 7;
                dx = -2;
                dy = 2;
                break;
            case 8:
                this.direction = 8;
                dx = 2;
                dy = 2;
                break;
        }
    }

    /**
     * Takes a key direction (1 up, 2 right, 3 down, 4 left, as step() uses) and faces that way:
     * 1 and 3, 2 and 4, 5 and 8, and 6 and 7 swap. Only diagonals set diagonalSteps, to the two
     * key directions they are walked along.
     */
    public final void setDirection(int direction)
    {
        switch (direction)
        {
            case 1:
                face(3);
                break;
            case 2:
                face(4);
                break;
            case 3:
                face(1);
                break;
            case 4:
                face(2);
                break;
            case 5:
                face(8);
                diagonalSteps[0] = 1;
                diagonalSteps[1] = 4;
                break;
            case 6:
                face(7);
                diagonalSteps[0] = 1;
                diagonalSteps[1] = 2;
                break;
            case 7:
                face(6);
                diagonalSteps[0] = 3;
                diagonalSteps[1] = 4;
                break;
            case 8:
                face(5);
                diagonalSteps[0] = 3;
                diagonalSteps[1] = 2;
                break;
        }
    }
}
