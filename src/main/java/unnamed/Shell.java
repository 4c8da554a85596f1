/*
 * Simulates shells in flight as a singly linked chain whose head owns the stepping: update on the
 * head splits the frame time into slices of at most 0.02 s, steps every member, then unlinks
 * finished members behind the head. Flight adds gravity, wind and shield deflection, then walks
 * the path one pixel at a time, checking bounds, shield bubbles, tank boxes and terrain. A contact
 * ends in a bounce, a roll, or effect(), which edits terrain, damages tanks or spawns child shells
 * after their parent. Static state holds each tank's tracer trail, the paused flag that stops a
 * frame after a teleport on the head, and the dry flag under which simulate runs a
 * side-effect-free flight for AI aiming. save and load write and rebuild the whole chain in order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import pl.ctsms.wojna.TankGame;

// A shell in flight; the members form a chain (salvos, warheads, fragments) that the head advances.
public final class Shell {
    /**
     * Launch speed is power times this, so power 100 gives v0 = 20.
     */
    private static final float POWER_SCALE = 0.2F;
    /**
     * Cap on stored tracer points per tank; record ignores further points once a trail holds 64.
     */
    private static final int TRAIL_POINTS = 64;
    /**
     * A tracer point is kept only when at least this far (squared, 256) from the previous kept
     * point.
     */
    private static final int TRAIL_STEP = 16;

    // one slot per tank: number of points of its last tracer
    public static int[] trailLengths;
    /**
     * Indexed [tank][point]; record reallocates both when their tank count differs from
     * trailLengths, which drops every stored trail.
     */
    public static int[][] trailX;
    public static int[][] trailY;
    /**
     * Set by pauseOnHead to end update's slice loop for the rest of that call; cleared at the
     * start of each update.
     */
    private static boolean paused;
    /**
     * True only while simulate runs: flight then skips deflection, tracer points and shields, uses
     * dryWind instead of Battle.windSpeed, any hit ends in state 6 and carriers do not split.
     */
    private static boolean dry;
    private static float dryWind;

    // 1 flight, 2 rolling, 3 flight after a bounce or shield, 4 impact animation, 5 done, 6 done without effect
    public int state;
    /**
     * Children created by split, spawn or a fired split salvo are inserted directly after their
     * parent.
     */
    public Shell next;
    /**
     * y grows upward: draw paints at -y and contact ends the flight when y drops below 0.
     */
    public int x, y, startX, startY, focusX = -1, focusY = -1;
    /**
     * credit is the weapon charged in kill statistics; spawn copies the parent's credit, so
     * children of a carrier credit the carrier. bounces counts jumper bounces (up to 5), rollDir
     * is +1 or -1.
     */
    private int weapon, credit, owner, bounces, rollDir;
    /**
     * clear turns true once the shell is more than 16 px from its owner's tank centre and stays
     * true; until then that tank and its shield are ignored so a shell does not hit its own firer
     * at launch.
     */
    private boolean child, clear, detonateReq, deflectCharged;
    /**
     * fx, fy are the exact position and x, y its rounding; flightTime ends the shell in state 6
     * after 60 s, animTime drives sprite and impact frames.
     */
    private float fx, fy, vx, vy, animTime, flightTime;

    /**
     * angle is in radians (passed to cos and sin); the owner is whichever tank is current when the
     * shell is built.
     */
    public Shell(int weapon, float angle, int power, int x, int y, boolean fired, boolean child) {
        this.weapon = weapon;
        credit = weapon;
        state = 1;
        this.child = child;
        owner = Battle.currentTankIndex;
        this.x = startX = x;
        this.y = startY = y;
        fx = x;
        fy = y;
        rollDir = 1;
        // Example: angle 0, power 50 gives vx = 10, vy = 0.
        float v0 = power * POWER_SCALE;
        vx = (float) Math.cos(angle) * v0;
        vy = (float) Math.sin(angle) * v0;
        if (fired) {
            sound(0);
            // A newly fired tracer empties its owner's previous trail before recording.
            if ((weapon == WeaponTable.W_TRACER) && (trailLengths != null) && (owner < trailLengths.length)) {
                trailLengths[owner] = 0;
            }
            if ((weapon == WeaponTable.W_SPLIT_5) || (weapon == WeaponTable.W_SPLIT_5_BIG)) {
                float[] spread = { -0.1F, -0.05F, 0.05F, 0.1F };
                // Counting k down while inserting right after this leaves the chain as this, -0.1,
                // -0.05, +0.05, +0.1 rad; the children pass fired=false, so they do not recurse or
                // play the launch sound.
                for (int k = 3; k >= 0; k--) {
                    Shell s = new Shell(weapon, angle + spread[k], power, x, y, false, true);
                    s.next = next;
                    next = s;
                }
            }
        }
    }

    // first ground or tank contact {x, y, tank index or -1} of a plain ballistic flight (AI aiming)
    public static int[] simulate(float angle, int power, int x, int y, float wind) {
        // W_SMALL with fired=false is a plain shell: no sound, no split, no trail reset.
        Shell s = new Shell(WeaponTable.W_SMALL, angle, power, x, y, false, false);
        dry = true;
        dryWind = wind;
        try {
            while (s.state == 1) {
                // Every ending of a dry flight sets a state other than 1 (hit sets 6, bounds set
                // 6, 60 s sets 6), so this loop terminates.
                s.fly(0.02F);
            }
        } finally {
            // Restored in finally because the flag is static and would otherwise leave live shells
            // in dry mode after an exception.
            dry = false;
        }
        // Repeats contact's tank rule at the final point; -1 means ground, off-map or timeout, and
        // with overlapping boxes the highest index wins.
        int hit = -1;
        for (int t = 0; t < Battle.tanks.length; t++) {
            Unit u = Battle.tanks[t];
            if ((u.hp > 0) && ((t != s.owner) || s.clear) && (s.x >= u.posX) && (s.x < u.posX + 20)
                    && (s.y >= u.posY) && (s.y < u.posY + 20)) {
                hit = t;
            }
        }
        return new int[] { s.x, s.y, hit };
    }

    public void update(float dt) {
        // Caps a long frame gap at 25 slices of 0.02 s.
        if (dt > 0.5F) {
            dt = 0.5F;
        }
        paused = false;
        // Detonation requests from detonate are carried out here, on the update thread, and only
        // for members still flying.
        for (Shell s = this; s != null; s = s.next) {
            if (s.detonateReq) {
                s.detonateReq = false;
                if ((s.state == 1) || (s.state == 3)) {
                    s.remote();
                }
            }
        }
        while ((dt > 0.0F) && (!paused)) {
            // Example: dt 0.05 runs slices of 0.02, 0.02 and 0.01; children inserted during a
            // slice sit after their parent and are stepped in that same slice.
            float h = dt < 0.02F ? dt : 0.02F;
            dt -= h;
            for (Shell s = this; (s != null) && (!paused); s = s.next) {
                s.step(h);
            }
        }
        // Removes finished members (5 or 6) behind the head; the head itself is left for the
        // caller, which moves on with advance.
        for (Shell s = this; s.next != null; ) {
            if ((s.next.state == 5) || (s.next.state == 6)) {
                s.next = s.next.next;
            } else {
                s = s.next;
            }
        }
    }

    /**
     * Detaches the head and returns the first following member not yet finished, or null when none
     * remains.
     */
    public Shell advance() {
        Shell s = next;
        next = null;
        while ((s != null) && ((s.state == 5) || (s.state == 6))) {
            s = s.next;
        }
        return s;
    }

    public boolean isArmed() {
        for (Shell s = this; s != null; s = s.next) {
            if (s.armed()) {
                return true;
            }
        }
        return false;
    }

    // key thread: only flags the request, update carries it out
    public void detonate() {
        for (Shell s = this; s != null; s = s.next) {
            if (s.armed()) {
                s.detonateReq = true;
            }
        }
    }

    private boolean armed() {
        // Excluding members already flagged keeps repeated detonate calls from re-flagging them.
        return ((state == 1) || (state == 3)) && WeaponTable.isRemoteDetonatable(weapon) && !detonateReq;
    }

    private boolean isCarrier() {
        // Children are never carriers, so a carrier's fragments do not split again.
        return !child && ((weapon == WeaponTable.W_MIRV) || (weapon == WeaponTable.W_MIRV_BIG)
                || (weapon == WeaponTable.W_CRAZYIVAN) || (weapon == WeaponTable.W_RAINMIRV));
    }

    private void remote() {
        // A detonated carrier releases its fragments where it is instead of exploding.
        if (isCarrier()) {
            split();
            return;
        }
        if ((weapon == WeaponTable.W_DIRT) || (weapon == WeaponTable.W_BIG_DIRT) || (weapon == WeaponTable.W_SAND_WALL)) {
            // Dirt-type remote detonation sets followCollapse on the play screen; the dirt itself
            // is placed by effect.
            if (TankGame.playScreen != null) {
                TankGame.playScreen.followCollapse = true;
            }
        }
        effect();
    }

    private void step(float dt) {
        switch (state) {
        case 1:
        case 3:
            fly(dt);
            break;
        case 2:
            roll(dt);
            break;
        case 4:
            animTime += dt;
            Image[] f = frames(true, anim());
            // The impact animation lasts frames times 0.06 s; without images it counts as 6
            // frames, 0.36 s.
            if (animTime >= (f == null ? 6 : f.length) * 0.06F) {
                state = 5;
            }
            break;
        }
    }

    private void fly(float dt) {
        flightTime += dt;
        animTime += dt;
        if (flightTime > 60.0F) {
            state = 6;
            return;
        }
        if (!dry) {
            // Deflection is an acceleration on vx; wind below is added to the displacement only,
            // so it never accumulates in vx.
            vx += deflection() * dt;
        }
        vy += Battle.gravity * dt;
        float dx = (vx + (dry ? dryWind : Battle.windSpeed)) * dt;
        float dy = vy * dt;
        // n substeps make each substep move at most one pixel on either axis, e.g. dx 3.4, dy -1.2
        // gives n = 4; positions are interpolated from the slice start so rounding does not build
        // up.
        int n = (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy)));
        if (n < 1) {
            n = 1;
        }
        float ox = fx;
        float oy = fy;
        for (int i = 1; i <= n; i++) {
            // The previous substep point lets shields and bounces put the shell back outside what
            // it just entered.
            float qx = fx;
            float qy = fy;
            moveTo(ox + dx * i / n, oy + dy * i / n);
            if (contact(qx, qy)) {
                return;
            }
        }
        // Carriers split after the slice once vy is no longer positive, i.e. at the top of the
        // arc; the rain carrier waits until it is falling and at most 150 px above its column's
        // highest solid cell.
        if (dry || !isCarrier()) {
            return;
        }
        if (weapon == WeaponTable.W_RAINMIRV) {
            if ((vy < 0.0F) && (y - groundTop(x) <= 150)) {
                split();
            }
        } else if (vy <= 0.0F) {
            split();
        }
    }

    private void moveTo(float px, float py) {
        fx = px;
        fy = py;
        // Rounds half up: 3.5 becomes 4, -0.5 becomes 0.
        x = (int) Math.floor(px + 0.5F);
        y = (int) Math.floor(py + 0.5F);
    }

    // checks the new point; true when the flight of this slice stops
    private boolean contact(float qx, float qy) {
        // Leaving the area (below 0, or more than 200 px beyond either side of the 800 px field)
        // ends the shell without effect.
        if ((y < 0) || (x < -200) || (x > 1000)) {
            state = 6;
            return true;
        }
        Unit[] tanks = Battle.tanks;
        if ((!clear) && (owner < tanks.length)) {
            float ddx = fx - (tanks[owner].posX + 10);
            float ddy = fy - (tanks[owner].posY + 10);
            clear = ddx * ddx + ddy * ddy > 256.0F;
        }
        if (!dry) {
            if (weapon == WeaponTable.W_TRACER) {
                record(false);
            }
            // Shield bubbles are tested before tank boxes and ground, so a powered shield is
            // reached before the tank inside it.
            if (shieldHit(qx, qy)) {
                return true;
            }
        }
        for (int t = 0; t < tanks.length; t++) {
            // Each tank occupies a 20x20 box from posX, posY.
            if ((tanks[t].hp > 0) && ((t != owner) || clear) && (x >= tanks[t].posX) && (x < tanks[t].posX + 20)
                    && (y >= tanks[t].posY) && (y < tanks[t].posY + 20)) {
                hit(true, qx, qy);
                return true;
            }
        }
        // Only terrain cells 1 and 4 stop a shell; others are passed through.
        if (solid(x, y)) {
            hit(false, qx, qy);
            return true;
        }
        return false;
    }

    private static boolean solid(int cx, int cy) {
        byte c = Battle.getTerrainCell(cx, cy);
        // Cell values other than 1 and 4 count as empty.
        return (c == 1) || (c == 4);
    }

    private static int groundTop(int cx) {
        // Scans down from 599 to the first solid cell; -1 when the column has none.
        int h = 599;
        while ((h >= 0) && (!solid(cx, h))) {
            h--;
        }
        return h;
    }

    private boolean stoppable() {
        // Only explosive weapons other than the tesla bomb are stopped or deflected by shields.
        return WeaponTable.isExplosive(weapon) && (weapon != WeaponTable.W_TESLABOMB);
    }

    // powered shield bubbles, tested on entry (previous point outside radius 14, new one inside)
    private boolean shieldHit(float qx, float qy) {
        if (!stoppable()) {
            return false;
        }
        Unit[] tanks = Battle.tanks;
        for (int t = 0; t < tanks.length; t++) {
            Unit u = tanks[t];
            // Skips dead tanks, the owner's tank until clear, and shields with no charge or a type
            // that isPowered rejects.
            if ((u.hp <= 0) || ((t == owner) && !clear) || (u.shieldValue <= 0) || !WeaponTable.isShieldPowered(u.shieldOn)) {
                continue;
            }
            float cx = u.posX + 10;
            float cy = u.posY + 10;
            float nx = fx - cx;
            float ny = fy - cy;
            float d = (float) Math.sqrt(nx * nx + ny * ny);
            // Triggers only on entry: the previous point must be outside radius 14 (squared 196)
            // and the new one inside, so a shell already inside passes on.
            if (((qx - cx) * (qx - cx) + (qy - cy) * (qy - cy) <= 196.0F) || (d > 14.0F)) {
                continue;
            }
            // The type is read first because drain can reset shieldOn to 0.
            int shield = u.shieldOn;
            drain(u);
            switch (shield) {
            case WeaponTable.W_SHIELD_NORMAL:
                sound(8);
                // A normal shield makes the shell detonate at the bubble.
                effect();
                break;
            case WeaponTable.W_SHIELD_FULL:
                sound(8);
                state = 6;
                break;
            case WeaponTable.W_SHIELD_REFLECT:
                sound(9);
                // Reflection puts the shell back at the outside point; a rolling shell just turns
                // round.
                moveTo(qx, qy);
                if (state == 2) {
                    rollDir = -rollDir;
                    break;
                }
                // Guards the division below when the new point is exactly at the centre, using a
                // straight-up normal.
                if (d == 0.0F) {
                    nx = 0.0F;
                    ny = d = 1.0F;
                }
                // Mirrors the velocity about the normal: v - 2(v.n)n with n = (nx, ny)/d; e.g.
                // falling vy -10 onto the bubble top (nx 0, ny 14) becomes vy +10.
                float dot = (vx * nx + vy * ny) / d;
                vx -= 2.0F * dot * nx / d;
                vy -= 2.0F * dot * ny / d;
                state = 3;
                break;
            default:
                sound(4);
                startX = x;
                startY = y;
                // Any other powered shield throws the shell to a random column, at a height
                // between 20 px above that column's ground and 590, then freezes the frame if this
                // is the head.
                int tx = TankGame.randomInt(800);
                int low = groundTop(tx) + 20;
                moveTo(tx, low >= 590 ? 590 : low + TankGame.randomInt(590 - low));
                state = 3;
                pauseOnHead();
            }
            return true;
        }
        return false;
    }

    // deflecting shield (18): sideways push on descending shells above the tank
    private float deflection() {
        // Acts only on descending shells (vy below 0).
        if ((vy >= 0.0F) || !stoppable()) {
            return 0.0F;
        }
        float ax = 0.0F;
        Unit[] tanks = Battle.tanks;
        for (int t = 0; t < tanks.length; t++) {
            Unit u = tanks[t];
            if ((u.hp <= 0) || ((t == owner) && !clear) || (u.shieldOn != WeaponTable.W_SHIELD_DEFLECT) || (u.shieldValue <= 0)) {
                continue;
            }
            float cx = u.posX + 10;
            float h = fy - (u.posY + 20);
            // The zone is 30 px either side of the tank centre and up to 60 px above the box top;
            // each shield in range adds 250 away from its centre.
            if ((Math.abs(fx - cx) <= 30.0F) && (h > 0.0F) && (h <= 60.0F)) {
                ax += fx < cx ? -250.0F : 250.0F;
                // The first push of a shell drains one shield once; later pushes from any shield
                // are free.
                if (!deflectCharged) {
                    deflectCharged = true;
                    sound(9);
                    drain(u);
                }
            }
        }
        return ax;
    }

    private static void drain(Unit u) {
        u.shieldValue -= WeaponTable.getShieldDrain(u.shieldOn);
        // An emptied shield is switched off and the columns redrawn.
        if (u.shieldValue <= 0) {
            u.shieldValue = 0;
            u.shieldOn = 0;
            Battle.refreshColumns();
        }
    }

    private void pauseOnHead() {
        // Only the active head pauses; scheduleAction(4, 0) is queued and the rest of this
        // update's slices are skipped.
        if (Battle.activeShell == this) {
            Battle.scheduleAction(4, 0);
            paused = true;
        }
    }

    private void hit(boolean onTank, float qx, float qy) {
        if (dry) {
            state = 6;
            return;
        }
        // A jumper bounces off ground up to 5 times before exploding; tank hits explode at once.
        if ((weapon == WeaponTable.W_JUMPER) && !onTank && (bounces < 5)) {
            bounces++;
            int hx = x;
            moveTo(qx, qy);
            // Solid ground at the old column and new height means a wall, so vx flips; otherwise
            // it is a floor and vy becomes upward at 70%, e.g. -30 gives 21.
            if (solid(hx, y)) {
                vx = -vx; // a wall ahead: bounce back sideways
            } else {
                vy = Math.abs(vy) * 0.7F;
            }
            vx *= 0.9F;
            state = 3;
            return;
        }
        if ((weapon == WeaponTable.W_ROLLER) && !onTank) {
            moveTo(qx, qy);
            // The roller settles onto the surface and starts in its travel direction, turning
            // round when the rest spot behind it is lower than the one ahead.
            y = restY(x, y);
            // fx at the pixel centre keeps floor(fx) equal to x until roll has moved a whole
            // pixel.
            fx = x + 0.5F;
            fy = y;
            rollDir = vx < 0.0F ? -1 : 1;
            if (restY(x - rollDir, y) < restY(x + rollDir, y)) {
                rollDir = -rollDir;
            }
            vx = rollDir * 50.0F;
            vy = 0.0F;
            state = 2;
            return;
        }
        effect();
    }

    // lowest free cell above the ground at column cx, searched from cy
    private static int restY(int cx, int cy) {
        // Columns outside 0..799 return cy unchanged.
        if ((cx < 0) || (cx >= 800)) {
            return cy;
        }
        // Climbs out of solid ground (up to 599), then drops through empty cells until resting on
        // solid ground or reaching 0.
        while ((cy < 599) && solid(cx, cy)) {
            cy++;
        }
        while ((cy > 0) && !solid(cx, cy - 1)) {
            cy--;
        }
        return cy;
    }

    private void roll(float dt) {
        flightTime += dt;
        animTime += dt;
        if (flightTime > 60.0F) {
            state = 6;
            return;
        }
        fx += rollDir * 50.0F * dt;
        Unit[] tanks = Battle.tanks;
        // Moves one column at a time until floor(fx) catches up with x.
        while ((state == 2) && ((int) Math.floor(fx) != x)) {
            int nx = x + rollDir;
            if ((nx < 0) || (nx >= 800)) {
                state = 6;
                return;
            }
            int ny = restY(nx, y);
            // A rest spot higher than the current one is a rise; the roller detonates against it
            // rather than climbing.
            if (ny > y) {
                effect();
                return;
            }
            float qx = x;
            float qy = y;
            x = nx;
            y = ny;
            fy = ny;
            vx = rollDir * 50.0F;
            if (shieldHit(qx, qy)) {
                // After a shield hit the roller is recentred on its pixel; a reflect has already
                // reversed rollDir.
                fx = x + 0.5F;
                return;
            }
            for (int t = 0; t < tanks.length; t++) {
                if ((tanks[t].hp > 0) && ((t != owner) || clear) && (x >= tanks[t].posX) && (x < tanks[t].posX + 20)
                        && (y >= tanks[t].posY) && (y < tanks[t].posY + 20)) {
                    effect();
                    return;
                }
            }
        }
    }

    private void split() {
        // The carrier itself ends without effect; each fragment keeps the carrier's velocity plus
        // a horizontal offset.
        state = 6;
        int count = weapon == WeaponTable.W_RAINMIRV ? 10 : (weapon == WeaponTable.W_CRAZYIVAN ? 6 : 5);
        for (int k = count - 1; k >= 0; k--) {
            float dvx;
            int w = weapon;
            if (weapon == WeaponTable.W_RAINMIRV) {
                // Rain: 10 fragments, offsets -90 to +90 in steps of 20; crazy ivan: 6 fragments
                // from -30 to +30 in steps of 12, each with weapon randomInt(6) + 1; others 5
                // fragments from -24 to +24.
                dvx = (k - 4.5F) * 20.0F;
            } else if (weapon == WeaponTable.W_CRAZYIVAN) {
                dvx = (k - 2.5F) * 12.0F;
                w = TankGame.randomInt(6) + 1;
            } else {
                dvx = (k - 2) * 12.0F;
            }
            spawn(w, vx + dvx, vy);
        }
    }

    private void spawn(int w, float svx, float svy) {
        // Built at power 0 and then given the velocity, so the constructor's angle is unused;
        // owner, clear and credit come from the parent.
        Shell s = new Shell(w, 0.0F, 0, x, y, false, true);
        s.moveTo(fx, fy);
        s.vx = svx;
        s.vy = svy;
        s.credit = credit;
        s.owner = owner;
        s.clear = clear;
        s.next = next;
        next = s;
    }

    private void effect() {
        // Defaults to the impact animation (state 4); branches that need no animation overwrite
        // the state.
        animTime = 0.0F;
        state = 4;
        int r = radius();
        switch (weapon) {
        case WeaponTable.W_TRACER:
            // The tracer's last point is stored even when closer than TRAIL_STEP, and the shell
            // ends without animation.
            record(true);
            state = 6;
            return;
        case WeaponTable.W_DIRT:
        case WeaponTable.W_BIG_DIRT:
            Battle.fillCircle(x, y, r, (byte) 1);
            sound(2);
            return;
        case WeaponTable.W_ATOMIC:
        case WeaponTable.W_BIG_ATOMIC:
            Battle.fillCircle(x, y, r, (byte) 0);
            sound(3);
            return;
        case WeaponTable.W_SAND_WALL:
            for (int cx = x - 1; cx <= x + 1; cx++) {
                Battle.drawTerrainLine(cx, y, cx, y + 100);
            }
            sound(2);
            return;
        case WeaponTable.W_EMP:
            for (int t = 0; t < Battle.tanks.length; t++) {
                Unit u = Battle.tanks[t];
                int ex = u.posX + 10 - x;
                int ey = u.posY + 10 - y;
                // EMP removes the shields of live tanks whose centre is within 50 px (squared
                // 2500).
                if ((u.hp > 0) && (ex * ex + ey * ey <= 2500)) {
                    u.shieldOn = 0;
                    u.shieldValue = 0;
                }
            }
            Battle.refreshColumns();
            sound(7);
            return;
        case WeaponTable.W_TELEPORT:
            teleport();
            return;
        case WeaponTable.W_TESLABOMB:
            sound(6);
            // Tesla reach is fixed at 60 px, and explode lets it ignore shields.
            explode(60, r);
            return;
        }
        // Standard reach is twice the crater radius.
        explode(2 * r, r);
        // Only the original minibomb scatters: 5 children with random sideways speed and an upward
        // start.
        if ((weapon == WeaponTable.W_MINIBOMBS) && !child) {
            Unit[] tanks = Battle.tanks;
            for (int t = 0; t < tanks.length; t++) {
                if ((tanks[t].hp > 0) && (x >= tanks[t].posX) && (x < tanks[t].posX + 20) && (y >= tanks[t].posY) && (y < tanks[t].posY + 20)) {
                    // An impact inside a tank box lifts the spawn point just above that tank so
                    // the children do not start inside it.
                    fy = tanks[t].posY + 21;
                }
            }
            for (int k = 0; k < 5; k++) {
                spawn(weapon, TankGame.randomInt(101) - 50, 40 + TankGame.randomInt(51));
            }
        }
    }

    private void explode(int reach, int r) {
        Battle.fillCircle(x, y, r, (byte) 0);
        Unit[] tanks = Battle.tanks;
        int damage = WeaponTable.getDamage(weapon, owner < tanks.length ? tanks[owner] : null);
        boolean changed = false;
        for (int t = 0; t < tanks.length; t++) {
            Unit u = tanks[t];
            if (u.hp <= 0) {
                continue;
            }
            // Distance runs from the impact to the nearest point of the tank's 20x20 box, 0 when
            // inside it.
            int ex = Math.max(Math.max(u.posX - x, x - (u.posX + 19)), 0);
            int ey = Math.max(Math.max(u.posY - y, y - (u.posY + 19)), 0);
            float edge = (float) Math.sqrt(ex * ex + ey * ey);
            if (edge >= reach) {
                continue;
            }
            // Linear falloff: damage 40, reach 20, edge 5 gives 30.
            float raw = damage * (1.0F - edge / reach);
            if ((u.shieldOn != 0) && (u.shieldValue > 0) && (weapon != WeaponTable.W_TESLABOMB)) {
                // A shield takes its share of the damage and loses that many points, rounded; an
                // emptied shield switches off.
                float absorbed = raw * WeaponTable.getShieldAbsorption(u.shieldOn);
                if (absorbed > 0.0F) {
                    raw -= absorbed;
                    u.shieldValue -= (int) (absorbed + 0.5F);
                    if (u.shieldValue <= 0) {
                        u.shieldValue = 0;
                        u.shieldOn = 0;
                    }
                    changed = true;
                }
            }
            // Rounded and capped at remaining hp; a loss of 0 leaves the tank untouched.
            int loss = Math.min(u.hp, (int) (raw + 0.5F));
            if (loss <= 0) {
                continue;
            }
            u.applyDamage(loss, owner);
            changed = true;
            if (u.hp <= 0) {
                Battle.resolveDeaths = true;
                // Campaign statistics count only kills by tank 0 on other tanks, charged to
                // credit.
                if ((t != owner) && (owner == 0) && Profile.isCampaign()) {
                    Profile.setWeaponKills(credit, Profile.getWeaponKills(credit) + 1L);
                    if (u.damageTaken == u.maxHp) {
                        Profile.setWeaponHits(credit, Profile.getWeaponHits(credit) + 1L);
                    }
                }
            }
        }
        if (changed) {
            Battle.refreshColumns();
        }
        sound(1);
    }

    // swaps a disc of 30 px around the impact with one at a random point, tanks included
    private void teleport() {
        // Target centre is kept at least 30 px inside the field on every side.
        int bx = 30 + TankGame.randomInt(741);
        int by = 30 + TankGame.randomInt(541);
        Battle.swapCircle(x, y, bx, by, 30);
        Unit[] tanks = Battle.tanks;
        int[] shift = new int[tanks.length];
        for (int t = 0; t < tanks.length; t++) {
            int ax = tanks[t].posX + 10 - x;
            int ay = tanks[t].posY + 10 - y;
            int cx = tanks[t].posX + 10 - bx;
            int cy = tanks[t].posY + 10 - by;
            // Decided for every tank before any moves, so a tank carried to the target is not sent
            // back by the second test.
            if (tanks[t].hp <= 0) {
                continue;
            }
            // Tanks centred within 30 px of the impact go with the disc; those within 30 px of the
            // target come back, clamped to the field.
            if (ax * ax + ay * ay <= 900) {
                shift[t] = 1;
            } else if (cx * cx + cy * cy <= 900) {
                shift[t] = -1;
            }
        }
        for (int t = 0; t < tanks.length; t++) {
            if (shift[t] != 0) {
                tanks[t].posX = Math.max(0, Math.min(780, tanks[t].posX + shift[t] * (bx - x)));
                tanks[t].posY = Math.max(0, Math.min(580, tanks[t].posY + shift[t] * (by - y)));
            }
        }
        Battle.refreshColumns();
        // The start point is reset so the jump counts as a new origin; the shell continues from
        // the target.
        startX = x;
        startY = y;
        moveTo(bx, by);
        sound(5);
        pauseOnHead();
    }

    private void record(boolean last) {
        int[] len = trailLengths;
        if ((len == null) || (owner >= len.length)) {
            return;
        }
        if ((trailX == null) || (trailX.length != len.length)) {
            trailX = new int[len.length][TRAIL_POINTS];
            trailY = new int[len.length][TRAIL_POINTS];
        }
        int n = len[owner];
        if (n >= TRAIL_POINTS) {
            return;
        }
        // Intermediate points closer than TRAIL_STEP to the last one are dropped; the final point
        // is always stored if room remains.
        if ((n > 0) && !last) {
            int dx = x - trailX[owner][n - 1];
            int dy = y - trailY[owner][n - 1];
            if (dx * dx + dy * dy < TRAIL_STEP * TRAIL_STEP) {
                return;
            }
        }
        trailX[owner][n] = x;
        trailY[owner][n] = y;
        len[owner] = n + 1;
    }

    // impact animation: index into Battle.weaponFrames
    private int anim() {
        switch (weapon) {
        case WeaponTable.W_BIG:
        case WeaponTable.W_SPLIT_5_BIG:
        case WeaponTable.W_MIRV_BIG:
        case WeaponTable.W_CRAZYIVAN:
        case WeaponTable.W_RAINMIRV:
        case WeaponTable.W_TESLABOMB:
            return 0;
        case WeaponTable.W_EMP:
            return 2;
        case WeaponTable.W_DIRT:
        case WeaponTable.W_SAND_WALL:
            return 3;
        case WeaponTable.W_BIG_DIRT:
            return 4;
        case WeaponTable.W_ATOMIC:
            return 5;
        case WeaponTable.W_BIG_ATOMIC:
        case WeaponTable.W_TELEPORT:
            return 6;
        default:
            return 1;
        }
    }

    // flight sprite: index into Battle.effectFrames
    private int sprite() {
        switch (weapon) {
        case WeaponTable.W_ROLLER:
            return 0;
        case WeaponTable.W_BIG:
        case WeaponTable.W_SPLIT_5_BIG:
            return 2;
        case WeaponTable.W_DIRT:
        case WeaponTable.W_SAND_WALL:
            return 3;
        case WeaponTable.W_BIG_DIRT:
            return 4;
        case WeaponTable.W_ATOMIC:
            return 5;
        case WeaponTable.W_BIG_ATOMIC:
            return 6;
        case WeaponTable.W_TESLABOMB:
            return 7;
        case WeaponTable.W_EMP:
            return 8;
        case WeaponTable.W_TELEPORT:
            return 11;
        case WeaponTable.W_CRAZYIVAN:
            return 10;
        case WeaponTable.W_MIRV:
            return child ? 1 : 9;
        case WeaponTable.W_MIRV_BIG:
        case WeaponTable.W_RAINMIRV:
            return child ? 2 : 9;
        case WeaponTable.W_MINIBOMBS:
            return child ? 1 : 2;
        default:
            return 1;
        }
    }

    private static Image[] frames(boolean impact, int i) {
        Battle b = TankGame.playScreen;
        Image[][] all = b == null ? null : (impact ? b.weaponFrames : b.effectFrames);
        // null when there is no play screen, its frame table is missing, or i is past its end.
        return ((all == null) || (i >= all.length)) ? null : all[i];
    }

    private int radius() {
        int a = anim();
        Image[] f = frames(true, a);
        if ((f != null) && (f.length > 0) && (f[0] != null)) {
            // Crater radius is half the width of the first impact frame; without images the larger
            // animations (0, 4, 6) use 20, the rest 10.
            return f[0].getWidth() / 2;
        }
        return (a == 0) || (a == 4) || (a == 6) ? 20 : 10;
    }

    private static void sound(int i) {
        if ((TankGame.instance != null) && (TankGame.instance.soundPlayer != null)) {
            TankGame.instance.soundPlayer.play(i);
        }
    }

    public void paint(Graphics g) {
        for (Shell s = this; s != null; s = s.next) {
            s.draw(g);
        }
    }

    private void draw(Graphics g) {
        if ((weapon == WeaponTable.W_TRACER) && (trailX != null) && (trailLengths != null) && (owner < trailX.length) && (owner < trailLengths.length)) {
            g.setColor(255, 255, 255);
            // Trails stay visible for the whole flight; each point is a 2x2 dot with y negated
            // like the sprites.
            for (int i = 0; i < trailLengths[owner]; i++) {
                g.fillRect(trailX[owner][i] - 1, -trailY[owner][i] - 1, 2, 2);
            }
        }
        Image img = null;
        if (state == 4) {
            Image[] f = frames(true, anim());
            // Impact frames advance every 0.06 s; flight sprites below cycle at 8 frames per
            // second.
            int i = (int) (animTime / 0.06F);
            if ((f != null) && (i < f.length)) {
                img = f[i];
            }
        } else if ((state >= 1) && (state <= 3)) {
            Image[] f = frames(false, sprite());
            if ((f != null) && (f.length > 0)) {
                img = f[(int) (animTime * 8.0F) % f.length];
            }
        } else {
            return;
        }
        if (img != null) {
            g.drawImage(img, x, -y, Graphics.HCENTER | Graphics.VCENTER);
        } else if (state != 4) {
            g.setColor(255, 255, 255);
            g.fillRect(x - 1, -y - 1, 3, 3);
        }
    }

    public void save(ByteArrayOutputStream bos) {
        // A leading 1, then per member a record ending in 1 when another member follows and 0
        // after the last.
        bos.write(1);
        for (Shell s = this; s != null; s = s.next) {
            bos.write(s.weapon);
            bos.write(s.credit);
            bos.write(s.state);
            bos.write(s.owner);
            bos.write((s.child ? 1 : 0) | (s.clear ? 2 : 0) | (s.detonateReq ? 4 : 0) | (s.deflectCharged ? 8 : 0));
            bos.write(s.bounces);
            // write keeps the low 8 bits, so rollDir -1 is stored as 255 and load's byte cast
            // restores it; the byte fields must lie in 0..255.
            bos.write(s.rollDir);
            TankGame.writeFloat(bos, s.fx);
            TankGame.writeFloat(bos, s.fy);
            TankGame.writeFloat(bos, s.vx);
            TankGame.writeFloat(bos, s.vy);
            TankGame.writeFloat(bos, s.animTime);
            TankGame.writeFloat(bos, s.flightTime);
            TankGame.writeLong(bos, s.x, 4);
            TankGame.writeLong(bos, s.y, 4);
            TankGame.writeLong(bos, s.startX, 4);
            TankGame.writeLong(bos, s.startY, 4);
            TankGame.writeLong(bos, s.focusX, 4);
            TankGame.writeLong(bos, s.focusY, 4);
            bos.write(s.next != null ? 1 : 0);
        }
    }

    public void load(ByteArrayInputStream bis) {
        // The leading byte is skipped; the chain is rebuilt in place starting with this shell.
        bis.read();
        Shell s = this;
        while (true) {
            s.weapon = bis.read();
            s.credit = bis.read();
            s.state = bis.read();
            s.owner = bis.read();
            int flags = bis.read();
            s.child = (flags & 1) != 0;
            s.clear = (flags & 2) != 0;
            s.detonateReq = (flags & 4) != 0;
            s.deflectCharged = (flags & 8) != 0;
            s.bounces = bis.read();
            s.rollDir = (byte) bis.read();
            s.fx = TankGame.readFloat(bis);
            s.fy = TankGame.readFloat(bis);
            s.vx = TankGame.readFloat(bis);
            s.vy = TankGame.readFloat(bis);
            s.animTime = TankGame.readFloat(bis);
            s.flightTime = TankGame.readFloat(bis);
            s.x = (int) TankGame.readLong(bis, 4);
            s.y = (int) TankGame.readLong(bis, 4);
            s.startX = (int) TankGame.readLong(bis, 4);
            s.startY = (int) TankGame.readLong(bis, 4);
            s.focusX = (int) TankGame.readLong(bis, 4);
            s.focusY = (int) TankGame.readLong(bis, 4);
            // read returns -1 at the end of the stream, which also ends the chain.
            if (bis.read() != 1) {
                s.next = null;
                return;
            }
            // A placeholder built with fired=false (no sound or trail reset) whose fields are all
            // overwritten on the next pass.
            s.next = new Shell(WeaponTable.W_SMALL, 0.0F, 0, 0, 0, false, false);
            s = s.next;
        }
    }
}
