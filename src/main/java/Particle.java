/**
 * One moving point of an Attack: position, velocity, gravity, remaining life and size.
 */
public final class Particle
{
    public int x;
    public int y;
    public int vx;
    public int vy;
    public int gravity;
    public int life;
    public int size;
}
