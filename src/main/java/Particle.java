/**
 * One particle of a ParticleEmitter. Times are in ms, dirX/dirY are Q15 unit vectors and the
 * speed changes by acceleration from startSpeed toward minSpeed or maxSpeed.
 */
public final class Particle {

    boolean active;
    Sprite2 sprite;
    int x;
    int y;
    int age;
    int lifetime;
    /**
     * Q15, where 32768 stands for 1.0, so (32768, 0) points straight along positive x.
     */
    int dirX;
    int dirY;
    int gravityX;
    int gravityY;
    int minSpeed;
    int maxSpeed;
    int startSpeed;
    int acceleration;

    /**
     * Spawning never resets age, so switching the particle on or off starts its age again at 0.
     */
    public final void setActive(boolean active) {
        this.active = active;
        this.age = 0;
    }
}
