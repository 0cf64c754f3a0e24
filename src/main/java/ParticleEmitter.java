/**
 * Manages a pool of reusable particles that spawn inside a rectangle and are drawn along paths
 * computed from their age. allocate must run, and sprites must be set, before update or render;
 * allocate creates the pool and resets it. update ages live particles by the time since its
 * previous call and deactivates expired ones. It then spawns into free slots, either all at once
 * or one per elapsed emitInterval, and a time of 0 resets everything. render derives each live
 * particle's position from its age alone, so no per-frame position is stored.
 */
public final class ParticleEmitter {
    Particle[] particles;
    Sprite2[] sprites;
    int originX;
    int originY;
    int spreadX;
    int spreadY;
    int burstCount;
    /**
     * This is the pool size and matches particles.length after allocate.
     */
    private int particleCount;
    int emitDuration;
    private int lastTime;
    /**
     * Zero means every free slot is refilled on each update; otherwise one particle is spawned per
     * full interval elapsed.
     */
    int emitInterval;
    int lastEmitTime;
    boolean scanFromFirst = true;
    boolean randomSprite = true;
    boolean translateOnSpawn;
    boolean fixedLife;
    private int nextSprite;
    boolean randomAngle = true;
    /**
     * Integer.MIN_VALUE marks that the angle sweep has not started, so the next sweep begins at
     * startAngle.
     */
    private int currentAngle = Integer.MIN_VALUE;
    int angleStep;
    int minLife;
    int maxLife;
    int minStartSpeed;
    int maxStartSpeed;
    int minSpeed;
    int maxSpeed;
    int minAcceleration;
    int maxAcceleration;
    int startAngle;
    int endAngle;
    int gravityX;
    int gravityY;

    public ParticleEmitter(int originX, int originY, int spreadX, int spreadY) {
        this.originX = originX;
        this.originY = originY;
        this.spreadX = spreadX;
        this.spreadY = spreadY;
    }

    public ParticleEmitter() {
    }

    public final void allocate(int count) {
        this.particleCount = count;
        this.particles = new Particle[count];

        while (--count >= 0) {
            this.particles[count] = new Particle();
        }

        this.reset();
    }

    /**
     * The time argument is absolute, counted from the emitter's start. Only its difference from
     * the previous call is used for aging and emission.
     */
    public final void update(int time, int offsetX, int offsetY) {
        if (time == 0) {
            this.reset();
        } else {
            int elapsed;
            // A non-positive difference, such as time repeating or going backwards, skips aging
            // and emission, but lastTime is still set to time at the end.
            if ((elapsed = time - this.lastTime) > 0) {
                this.lastTime += elapsed;
                // A particle that expires during this pass is still counted as used, so its slot
                // becomes available for spawning only on the next update.
                int freeSlots = this.particleCount;

                for (int index = this.particleCount; --index >= 0; ) {
                    Particle particle = this.particles[index];
                    if (particle.active) {
                        particle.age += elapsed;
                        if (particle.age >= particle.lifetime) {
                            particle.setActive(false);
                        }
                        --freeSlots;
                    }
                }

                // A non-zero emitDuration acts as a time limit: emission stops once lastTime
                // reaches it.
                boolean canEmit = this.emitDuration == 0 || this.lastTime < this.emitDuration;
                if (canEmit) {
                    int remaining;
                    if (this.emitInterval == 0) {
                        for (remaining = freeSlots; --remaining >= 0; this.spawn(offsetX, offsetY)) {
                        }
                    } else {
                        // lastEmitTime can be ahead of lastTime after a reset, because reset does
                        // not clear it; it then restarts from 0.
                        if (this.lastEmitTime > this.lastTime) {
                            this.lastEmitTime = 0;
                        }

                        int emitCount;
                        // With an interval of 100 and 350 elapsed since the last emission, this
                        // spawns 3 particles, capped by the free slots. lastEmitTime then moves to
                        // lastTime, so the remaining 50 is dropped.
                        if ((emitCount = this.lastTime - this.lastEmitTime) >= this.emitInterval) {
                            if ((emitCount /= this.emitInterval) > freeSlots) {
                                emitCount = freeSlots;
                            }

                            for (remaining = emitCount; --remaining >= 0; this.spawn(offsetX, offsetY)) {
                            }

                            this.lastEmitTime = this.lastTime;
                        }
                    }
                }
            }
        }

        // In the aging case this repeats the value already reached by lastTime += elapsed. It also
        // records time when aging was skipped.
        this.lastTime = time;
    }

    private void reset() {
        int index = this.particleCount;

        while (--index >= 0) {
            this.particles[index].setActive(false);
        }

        this.nextSprite = 0;
        this.currentAngle = Integer.MIN_VALUE;
        this.lastTime = 0;
    }

    /**
     * This takes one inactive slot and does nothing when every slot is active.
     */
    private void spawn(int offsetX, int offsetY) {
        Particle particle = null;
        // scanFromFirst scans from the first slot and the other setting from the last, so
        // neither choice is random.
        if (this.scanFromFirst) {
            for (int index = 0; index < this.particleCount; ++index) {
                if (!this.particles[index].active) {
                    particle = this.particles[index];
                    break;
                }
            }
        } else {
            int index = this.particleCount;

            while (--index >= 0) {
                if (!this.particles[index].active) {
                    particle = this.particles[index];
                    break;
                }
            }
        }

        if (particle != null) {
            int spriteIndex;
            if (this.randomSprite) {
                // Without random choice, sprites are used in turn; with 3 sprites the order is 0,
                // 1, 2, 0.
                spriteIndex = MathUtil.randomBelow(this.sprites.length);
            } else {
                spriteIndex = this.nextSprite;
                ++this.nextSprite;
                this.nextSprite %= this.sprites.length;
            }

            particle.sprite = this.sprites[spriteIndex];
            // The start position is the origin plus a random offset within each spread, plus the
            // caller's offset. It is stored once, and render adds motion on top of it.
            int x = this.originX + MathUtil.randomBelow(this.spreadX) + offsetX;
            int y = this.originY + MathUtil.randomBelow(this.spreadY) + offsetY;
            particle.x = x;
            particle.y = y;
            if (this.fixedLife) {
                particle.lifetime = this.sprites[spriteIndex].getFrameCount();
            } else {
                // With fixedLife the lifetime equals the sprite's frame count, so each age unit
                // shows one frame. Otherwise it is drawn from minLife upward using the span to
                // maxLife.
                particle.lifetime = this.minLife + MathUtil.randomBelow(this.maxLife - this.minLife);
            }

            particle.gravityX = this.gravityX;
            particle.gravityY = this.gravityY;
            particle.minSpeed = this.minSpeed;
            particle.maxSpeed = this.maxSpeed;
            int startSpeed;
            // When the bounds are equal the random call is skipped, so a fixed value needs no
            // range.
            if (this.maxStartSpeed != this.minStartSpeed) {
                startSpeed = this.minStartSpeed + MathUtil.randomBelow(this.maxStartSpeed - this.minStartSpeed);
            } else {
                startSpeed = this.minStartSpeed;
            }

            // The initial speed is clamped into [minSpeed, maxSpeed], which also serve as the
            // limits speed changes toward.
            particle.startSpeed = Math.min(particle.maxSpeed, Math.max(particle.minSpeed, startSpeed));
            int acceleration;
            if (this.maxAcceleration != this.minAcceleration) {
                acceleration = this.minAcceleration + MathUtil.randomBelow(this.maxAcceleration - this.minAcceleration);
            } else {
                acceleration = this.minAcceleration;
            }

            particle.acceleration = acceleration;
            int angle = this.startAngle;
            if (this.endAngle != this.startAngle) {
                // randomAngle picks a random angle in the range; otherwise angles sweep by
                // angleStep and wrap to the opposite end.
                if (this.randomAngle) {
                    angle = this.startAngle + MathUtil.randomBelow(this.endAngle - this.startAngle);
                } else {
                    if (this.currentAngle == Integer.MIN_VALUE) {
                        this.currentAngle = this.startAngle;
                    }

                    angle = this.currentAngle;
                    // With start 0, end 90 and step 30, successive particles get 0, 30, 60, 90,
                    // then 0 again, because 120 exceeds the end. A negative step wraps from below
                    // startAngle to endAngle.
                    this.currentAngle += this.angleStep;
                    if (this.currentAngle < this.startAngle) {
                        this.currentAngle = this.endAngle;
                    } else if (this.currentAngle > this.endAngle) {
                        this.currentAngle = this.startAngle;
                    }
                }
            }

            // Degrees to the 16-bit fixed-point angle used by MathUtil.
            int fixedAngle = (angle << 16) / 360;
            particle.dirX = MathUtil.cos(fixedAngle);
            particle.dirY = -MathUtil.sin(fixedAngle);
            particle.setActive(true);
        }
    }

    public final void render(int offsetX, int offsetY) {
        for (int index = 0; index < this.particleCount; ++index) {
            Particle particle = this.particles[index];
            if (particle.active) {
                // All times are treated in 1/1024 units. ageSquared is age²/1024, and distance
                // follows speed·t plus acceleration·t²/2 through the >>10 and >>11 shifts.
                int ageSquared = particle.age * particle.age >> 10;
                int limitTime = 0;
                int limitSpeed = 0;
                // Speed changes by acceleration until it reaches its bound, then stays constant.
                if (particle.acceleration != 0) {
                    if (particle.acceleration > 0) {
                        limitSpeed = particle.maxSpeed;
                    } else if (particle.acceleration < 0) {
                        limitSpeed = particle.minSpeed;
                    }

                    // Time at which speed reaches its bound; for example start speed 100, bound 300
                    // and acceleration 2 give (200 << 10) / 2 = 102400.
                    limitTime = (limitSpeed - particle.startSpeed << 10) / particle.acceleration;
                }

                int distance;
                if (limitTime == 0) {
                    // A limitTime of 0 covers zero acceleration and a start speed already at its
                    // bound, so the particle moves at constant start speed.
                    distance = particle.startSpeed * particle.age >> 10;
                } else if (particle.age < limitTime) {
                    distance = (particle.age * particle.startSpeed >> 10) + (particle.acceleration * ageSquared >> 11);
                } else {
                    int extraTime = particle.age - limitTime;
                    // After limitTime the distance reached at that moment is kept, and travel
                    // continues at limitSpeed for the extra time.
                    distance = (limitTime * particle.startSpeed >> 10) + (particle.acceleration * (limitTime * limitTime >> 10) >> 11) + (extraTime * limitSpeed >> 10);
                }

                int baseX = particle.x + (particle.dirX * distance >> 15);
                int baseY = particle.y + (particle.dirY * distance >> 15);
                // Gravity adds a separate age-squared drift on each axis, which is not limited by
                // the speed bounds.
                int drawX = baseX + (particle.gravityX * ageSquared >> 11);
                int drawY = baseY + (particle.gravityY * ageSquared >> 11);
                // The frame scales age across the lifetime; age 50 of lifetime 200 with 8 frames
                // shows frame 2.
                particle.sprite.setFrame(particle.age * particle.sprite.getFrameCount() / particle.lifetime);
                particle.sprite.draw(drawX + offsetX, drawY + offsetY);
            }
        }

    }
}
