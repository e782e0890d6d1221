/*
 * Runs one attack effect as a small array of particles. The constructor takes kind from the
 * owner's skill, loads a frame sheet for projectile kinds, and calls spawnParticles, which makes
 * either random red debris (kind -1) or straight projectiles built by makeParticle. Each update()
 * tick moves live particles. Projectiles from side 1 owners damage an actor in GameCanvas.actors
 * that they enter, while those from other sides can only hit GameCanvas.player. render() draws
 * debris as squares and projectiles as rotated frames, and both methods stop once update() has
 * marked the effect finished.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Attack
{

    /**
     * Eight facings, one per particle of kind 7. spawnParticles and render both index it by
     * particle slot, so slot i keeps the same direction for its whole life.
     */
    byte burstDirections[];

    /**
     * Set by update() once the spent count reaches the array length; from then on update() and
     * render() do nothing.
     */
    boolean finished;

    Tower owner;

    GameCanvas game;

    int age;

    /**
     * Ten slots by default, replaced by 1, 2, 3 or 8 projectiles for kinds 2 to 7. A kind with no
     * case keeps ten empty slots, which update() and render() skip.
     */
    Particle particles[];

    /**
     * Square cells cut from one sheet. render uses cell 0 for straight facings and cell 1, when
     * present, for diagonals, and update() uses cell 0's size to find a projectile's centre.
     */
    Image frames[];

    /**
     * The owner's direction, captured at spawn, so turning the owner later does not steer shots
     * already fired.
     */
    byte facing;

    /**
     * Copy of the owner's skill at creation; -1 selects debris, and 2 to 7 select projectile
     * patterns.
     */
    int kind;

    public Attack(byte frame, Tower owner, GameCanvas game, int x, int y)
    {
        burstDirections = (new byte[] {
            5, 3, 6, 4, 8, 1, 7, 2
        });
        this.owner = owner;
        this.game = game;
        finished = false;
        kind = owner.skill;
        // Debris is drawn with fillRect, so only kinds from 0 up need a sheet.
        if (kind >= 0 && frames == null)
        {
            // Side 1 owners pick sheet 2 for kind 2, sheet 3 for kinds 3 and 4, and sheet 5 for
            // the rest; other sides always use sheet 0. For example, side 1 with kind 4 loads
            // "/m3.i".
            byte base = 0;

            if (owner.side == 1) {
                if(kind==3 || kind==4)
                    base = 3;
                else
                    base = 5;
                // This runs after the if/else above and overrides the 5 that it set for kind 2.
                if (kind == 2)
                    base = 2;
            }
            Image sheet = GameCanvas.commonPak.getImage((new StringBuffer()).append("/m").append(base).append(".i").toString());
            int frameCount;
            // Cells are as wide as the sheet is tall, so a 64 by 16 sheet gives 4 cells of 16. A
            // sheet narrower than its height gives 0, which is forced to 1 so the division below
            // cannot be by zero.
            if ((frameCount = sheet.getWidth() / sheet.getHeight()) == 0)
                frameCount = 1;
            frames = GameCanvas.splitImageGrid(sheet, sheet.getWidth() / frameCount, sheet.getHeight(), 0xffffffff);
        }
        // Needs kind and owner set first, because the pattern and the speeds come from them.
        spawnParticles(x, y);
    }

    /**
     * Builds one projectile at the owner's position plus an offset. Straight facings 1 to 4 move
     * (speed + 2) * 2 per tick along one axis and keep only the offset across that axis; diagonals
     * 5 to 8 move speed * 2 - 2 on both axes. With speed 3, facing 1 moves 10 down per tick and
     * facing 6 moves 4 right and 4 up. A facing outside 1 to 8 leaves the velocity at 0.
     */
    public final Particle makeParticle(int direction, int xOffset, int yOffset)
    {
        int dx =0,dy=0;
        Particle p = new Particle();
        int speed = owner.speed;
        // Owners not on side 1 always shoot at speed 6, which is 16 per tick straight or 10 per
        // axis diagonally.
        if(owner.side!=1)
            speed = 6;
        switch (direction)
        {
            case 1:
                dx = 0;
                dy = (speed + 2) * 2;
                yOffset = 0;
                break;
            case 2:

                dx = -(speed + 2) * 2;
                dy = 0;
                xOffset = 0;
                break;
            case 3:
                dx = 0;
                dy = -(speed + 2) * 2;
                yOffset = 0;
                break;
            case 4:
                dx = (speed + 2) * 2;
                dy = 0;
                xOffset = 0;
                break;
            // Negating xOffset here and in case 8 mirrors the spread for up-left and down-right
            // shots.
            case 5:
                dx = -speed * 2 + 2;
                dy = -speed * 2 + 2;
                xOffset = -xOffset;
                break;
            case 6:
                dx = speed * 2 - 2;
                dy = -speed * 2 + 2;
                break;
            case 7:
                dx = -speed * 2 + 2;
                dy = speed * 2 - 2;
                break;
            case 8:
                dx = speed * 2 - 2;
                dy = speed * 2 - 2;
                xOffset = -xOffset;
                break;
        }

                p.x = owner.posX + xOffset;
                p.y = owner.posY + yOffset;
                p.vx = dx;
                p.vy = dy;
                // Twenty ticks of life at a fixed velocity with no gravity; size is only read for
                // debris.
                p.gravity = 0;
                p.life = 20;
                p.size = 0;
         return p;
    }

private void spawnParticles(int x, int y)
    {
        facing = owner.direction;
        particles = new Particle[10];


        if (kind == -1)
        {
            // Debris ignores the owner's position and starts at x, y. Each piece is jittered by up
            // to 4 either way, since nextInt() % 5 lies in -4..4.
            for (int i = 0; i < particles.length; i++)
            {
                particles[i] = new Particle();
                particles[i].x = x + (game.random.nextInt() % 5);
                particles[i].y = y + (game.random.nextInt() % 5);
                // nextInt() % 10 lies in -9..9, so vx and vy range from -1799 to 1801. update()
                // divides vx by 200 and vy by 100, giving x steps of -8 to 9 and starting y steps
                // of -17 to 18.
                particles[i].vx = (game.random.nextInt() % 10) * 200 + 1;
                particles[i].vy = (game.random.nextInt() % 10) * 200 + 1;
                particles[i].gravity = 100;
                particles[i].life = 10;
                // Squares of 1 or 2 pixels.
                particles[i].size = (Math.abs(game.random.nextInt()) % 2) + 1;
            }

        }
        else
        {
            switch (kind)
            {
                // Kinds 2, 3 and 5 fire one shot straight from the owner.
                case 2:
                case 3:
                case 5:
                    particles = new Particle[1];
                    particles[0] = makeParticle(facing, 0, 0);
                    break;
                // Kind 4 fires two parallel shots, spread across the direction of travel.
                case 4:
                    particles = new Particle[2];
                    particles[0] = makeParticle(facing, -5, 0);
                    particles[1] = makeParticle(facing, 2, 5);
                    break;
                // Kind 6 fires three parallel shots with a wider spread.
                case 6:
                    particles = new Particle[3];
                    particles[0] = makeParticle(facing, -6, -4);
                    particles[1] = makeParticle(facing, 4, 6);
                    particles[2] = makeParticle(facing, 14, 16);
                    break;
                // Kind 7 fires in all eight directions at once and ignores facing.
                case 7:
                    particles = new Particle[8];
                    for (byte m = 0; m < burstDirections.length; m++)
                        particles[m] = makeParticle(burstDirections[m], 0, 0);

                    break;
            }
        }
    }

    /**
     * Advances one tick. Debris drifts and falls without colliding; projectiles move by their
     * velocity and then test for a hit. Spent particles are counted, and when every slot is spent
     * the effect finishes and drops its arrays.
     */
    public final void update()
    {

        if (!finished)
        {
            age++;
            int deadCount = 0;
            // Both conditions hold after finishing or for an empty pattern, so there is nothing
            // left to do.
            if(particles==null)
                return;
            if(particles.length<=0)
                return;
            for (int i = 0; i < particles.length; i++)
            {
                if(particles[i]==null)
                    continue;
                if (particles[i].life > 0)
                {
                    if (kind == -1)
                    {
                        if (particles[i] == null || particles[i].life <= 0)
                            continue;
                        // weight is 1 to 19 (0 is mapped to 1), so vy grows by anywhere from 100
                        // down to 5 each tick, giving uneven falls.
                        int weight = ((Math.abs(game.random.nextInt()) + 1) % 20);
                        if (weight == 0)
                            weight = 1;
                        particles[i].x += particles[i].vx / 200;
                        particles[i].y += particles[i].vy / 100;
                        particles[i].vy += particles[i].gravity / weight;
                        particles[i].life--;
                        continue;
                    }
                    particles[i].x += particles[i].vx;
                    particles[i].y += particles[i].vy;
                    particles[i].life--;
                    // Side 1 shots test actors from index 1 onward, and only while the target is
                    // in view and GameCanvas.state is 11. The test point is the projectile's
                    // top-left plus half a frame, which is its centre.
                    if (owner.side == 1){
                    for (int j = 1; j < GameCanvas.actors.size(); j++)
                    {

                            Tower target = (Tower)GameCanvas.actors.elementAt(j);
                            if (game.inView(target) && GameCanvas.state == 11 && target.isInBody(particles[i].x + frames[0].getWidth() / 2, particles[i].y + frames[0].getHeight() / 2))
                            {
                                // The hit chance is the player's hitRate as a percentage, so 70
                                // gives a 70% chance.
                                if (Math.abs(game.random.nextInt() % 100) + 1 <= GameCanvas.player.hitRate)
                                    target.hp -= game.getSkillDamage(kind) + GameCanvas.player.maxMana / 10;
                                // A kind 4 shot loses only 5 life per hit and flies on, so it can
                                // strike again on later ticks. Other kinds stop at the first hit,
                                // whether or not the roll dealt damage.
                                if (kind == 4)
                                    particles[i].life -= 5;
                                else
                                    particles[i].life = 0;
                                // Only targets with attack above 0 show their health bar.
                                if (target.attack > 0)
                                    target.showHealthBar();
                                if (target.hp <= 0)
                                    game.killActor(target, target.id);
                                // A shot hits at most one actor per tick.
                                break;
                            }

                    }
                }else if (GameCanvas.player.isInBody(particles[i].x + frames[0].getWidth() / 2, particles[i].y + frames[0].getHeight() / 2))
                    {
                        // Shots from other sides can only hit the player. They have an 80 in 100
                        // chance to take half the owner's attack, rounded down (attack 15 takes
                        // 7), and the shot ends either way.
                        if (Math.abs(game.random.nextInt() % 100) + 1 <= 80)
                            GameCanvas.player.hp -= owner.attack / 2;
                        particles[i].life = 0;
                        game.checkGameOver();
                        // Returns right after the player is hit, so later particles wait until the
                        // next tick and the finish check is skipped for this tick.
                        return;
                    }
                }
                else
                {
                    // Empty slots are skipped before this count, so only filled, spent slots add
                    // to it.
                    deadCount++;
                }
            }

            if (deadCount >= particles.length)
            {
                // Drops this effect's references to the frame images and particles before asking
                // for a collection. render then returns early on the null particles.
                finished = true;
                frames = null;
                particles = null;
                System.gc();
            }
    }
    }

    /**
     * Draws live particles at their position plus the camera offset: debris as filled red squares,
     * and projectiles as a sheet cell turned for the facing.
     */
    public final void render(Graphics g, int offsetX, int offsetY)
    {
        if (particles == null || finished)
            return;
        for (int i = 0; i < particles.length; i++)
        {
            if(particles[i]==null)
                continue;
            if (particles[i].life <= 0)
                continue;
            if (kind == -1)
            {
                g.setColor(0xff0000);
                g.fillRect(particles[i].x + offsetX, particles[i].y + offsetY, particles[i].size, particles[i].size);
            }
            else
            {
                // Kind 7 particles each use their own direction from burstDirections.
                if (kind == 7)
                    facing = burstDirections[i];
                int frame = 0;
                int flip = 0;
                // Diagonal facings use cell 1 and straight facings use cell 0.
                if (facing > 4)
                    flip = 1;
                // Diagonals reuse the four turns on the diagonal cell, pairing 7 with 1, 5 with 2,
                // 6 with 3 and 8 with 4.
                switch (facing)
                {
                    case 1:
                        frame = 0;
                        break;
                    case 2:
                        frame = GameCanvas.rotate270;
                        break;
                    case 3:
                        frame = GameCanvas.rotate180;
                        break;
                    case 4:
                        frame = GameCanvas.rotate90;
                        break;
                    case 5:
                        frame = GameCanvas.rotate270;
                        break;
                    case 6:
                        frame = GameCanvas.rotate180;
                        break;
                    case 7:
                        frame = 0;
                        break;
                    case 8:
                        frame = GameCanvas.rotate90;
                        break;
                }
                // A one-cell sheet has no diagonal cell, so diagonals fall back to cell 0. The
                // check after this one then draws that cell unturned for every facing.
                if (flip >= frames.length)
                    flip = frames.length - 1;
                if (frames.length == 1)
                    frame = 0;
                GameCanvas.drawRotatedImage(g, frames[flip], particles[i].x + offsetX, particles[i].y + offsetY, frame);
            }
        }

    }


}
