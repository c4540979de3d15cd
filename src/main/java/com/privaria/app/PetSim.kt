package com.privaria.app

import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.sin
import kotlin.random.Random

class PetSim {
    var x = 0.5f
    var target = 0.5f
    var v = 0f
    var mode = 0 // 0 idle, 1 walk, 2 play
    var timer = 2f
    var t = 0f

    var face = 1f
    var faceTo = 1f
    var walk = 0f
    var hopV = 0f; var hop = 0f
    var sq = 0f; var sqV = 0f
    var lean = 0f
    var paw = 0f; var pawT = 0f
    var flapT = 0f; var flap = 0f
    var look = 0f; var lookTo = 0f
    var tilt = 0f
    var playLeft = 0f
    var asleep = false
    var ball = false
    var bv = 0f
    var bx = 0f
    var cooldown = 0f
    var toys = false

    fun step(dt: Float) {
        t += dt
        cooldown = (cooldown - dt).coerceAtLeast(0f)
        timer -= dt
        if (asleep) {
            mode = 0
            target = x
        } else if (timer <= 0f) {
            val r = Random.nextFloat()
            // mientras juega y le queda tiempo, no cambia de actividad
            if (mode != 2 || playLeft <= 0f) {
                if (r < 0.42f) {
                    mode = 1
                    target = 0.07f + Random.nextFloat() * 0.86f
                    timer = 3f + Random.nextFloat() * 3f
                } else if (r < 0.62f) {
                    mode = 0; timer = 2f + Random.nextFloat() * 3f
                    lookTo = Random.nextFloat() * 1.4f - 0.7f
                } else if (r < 0.72f) {
                    jump(); timer = 1.5f
                } else if (r < 0.80f) {
                    flapT = 0.7f; timer = 1.5f
                } else if (r < 0.88f) {
                    faceTo = -faceTo; timer = 1.2f
                } else if (!ball && toys) {
                    mode = 2; playLeft = 14f + Random.nextFloat() * 8f
                    ball = true; bx = if (x < 0.5f) (x + 0.45f).coerceAtMost(0.95f) else (x - 0.45f).coerceAtLeast(0.05f)
                    bv = if (bx > x) -0.25f else 0.25f
                    timer = 1f
                } else { timer = 1f }
            }
        }
        // juego: cuando se acaba el tiempo se va (la pelota queda)
        if (mode == 2) {
            playLeft -= dt
            // va por la pelota viniendo desde su lado para patear hacia adentro/afuera
            val approachSide = if (bx >= x) -1f else 1f
            // Stands 0.09 on the pet's own side of the ball, so patBall's direction sends the ball
            // away from the pet.
            target = (bx + 0.09f * approachSide).coerceIn(0.03f, 0.97f)
            // al llegar, la patea hacia el otro lado
            if (kotlin.math.abs(x - target) < 0.03f && kotlin.math.abs(bv) < 0.25f) {
                faceTo = if (bx >= x) 1f else -1f; patBall()
            }
            // When play ends, the ball is pushed toward its nearer edge so it rolls out and gets
            // dropped below.
            if (playLeft <= 0f) { mode = 0; timer = 2f; bv = if (bx > 0.5f) 0.5f else -0.5f }
        }
        // vuela suave hacia el target
        val err = target - x
        // Spring toward target with stiffness 7 and damping 4.2. Clamping acceleration to ±1.6 and
        // speed to ±0.38 keeps long trips at a steady cruise.
        val acc = (err * 7f - v * 4.2f).coerceIn(-1.6f, 1.6f)
        v = (v + acc * dt).coerceIn(-0.38f, 0.38f)
        // Snaps to rest near the target so the damped spring doesn't creep forever.
        if (kotlin.math.abs(err) < 0.004f && kotlin.math.abs(v) < 0.01f) v = 0f
        x = (x + v * dt).coerceIn(0.0f, 1.0f)
        if (kotlin.math.abs(v) > 0.025f) faceTo = if (v > 0f) 1f else -1f
        // Capping the blend at 1 stops a large dt from overshooting.
        face += (faceTo - face) * (dt * 7f).coerceAtMost(1f)

        val speed = (kotlin.math.abs(v) / 0.30f).coerceIn(0f, 1f)
        walk += dt * (1.1f + speed * 1.6f) * speed.coerceAtLeast(0f)

        // inclinación en el avance, se endereza al frenar
        val wantLean = 7f * speed
        lean += (wantLean - lean) * (5f * dt).coerceAtMost(1f)

        // squash & stretch: al tocar piso aplasta, oscila
        if (hopV != 0f || hop > 0f) {
            hop += hopV * dt
            hopV -= 11f * dt
            if (hop <= 0f) {
                hop = 0f
                if (hopV < -0.5f) { // impacto → aplasta
                    // A landing at hopV = -3.2 adds 7.68 to sqV.
                    sqV += (-hopV) * 2.4f
                }
                hopV = 0f
            }
        }
        // Underdamped spring (stiffness 170, damping 11), so a squash wobbles a few times before
        // settling.
        val sk = -170f * sq - 11f * sqV
        sqV += sk * dt
        sq += sqV * dt

        // pat: pata estira hacia la pelota
        if (pawT > 0f) {
            pawT -= dt
            // k runs 0→1 over 0.38 s, so sin(kπ) extends the paw and pulls it back.
            val k = (1f - (pawT / 0.38f).coerceIn(0f, 1f))
            paw = sin(k * Math.PI.toFloat())
        } else paw = 0f

        // aleteo decreciente
        if (flapT > 0f) {
            flapT -= dt
            val big = (flapT / 0.7f).coerceIn(0f, 1f)
            flap = (sin(flapT * 14f) * 0.5f + 0.5f) * big
        } else flap = 0f

        // mira varias cosas
        if (Random.nextFloat() < dt * 0.25f) lookTo = Random.nextFloat() * 1.2f - 0.6f
        if (mode == 2) lookTo = -0.35f // mira la pelota
        look += (lookTo - look) * (3f * dt).coerceAtMost(1f)

        // pelota física: desliza con fricción y rebota en paredes
        if (ball) {
            bx += bv * dt
            // Friction halves speed about every 0.63 s.
            bv *= exp(-1.1f * dt)
            spin += bv * dt * 40f
            if (mode == 2) {
                // rebota dentro de la mesa y solo el pet la libera
                if (bx < 0.02f) { bx = 0.02f; bv = -bv * 0.55f }
                if (bx > 0.98f) { bx = 0.98f; bv = -bv * 0.55f }
            } else {
                // si sale o se detiene, el pet la pierde
                if (bx < -0.15f || bx > 1.15f || kotlin.math.abs(bv) < 0.02f) ball = false
            }
        }
    }

    var spin = 0f

    /**
     * Only fires on the ground. With h = 1 and gravity 11, the apex is 3.2²/22 ≈ 0.47 and airtime
     * is about 0.58 s.
     */
    fun jump(h: Float = 1f) { if (hop <= 0.001f) { sq = -0.55f * h; hopV = 3.2f * h } }
    fun patBall() {
        // Allows at most one kick per 0.9 s.
        if (cooldown > 0f) return
        pawT = 0.38f; cooldown = 0.9f
        val dir = if (bx >= x) 1f else -1f
        bv += dir * (0.35f + Random.nextFloat() * 0.35f)
        if (Random.nextInt(3) == 0) jump(0.45f)
    }
    /**
     * Blinks for 0.13 s out of every 4.3 s, never while asleep.
     */
    fun pose(happy: Boolean): Pose = Pose(t, !asleep && t % 4.3f < 0.13f, walk, (abs(v) / 0.30f).coerceIn(0f, 1f),
        hop, flap, asleep, happy, tilt = tilt, squash = sq, face = face, lean = lean, paw = paw, look = look)
}
