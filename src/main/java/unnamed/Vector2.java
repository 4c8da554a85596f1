/*
 * Mutable 2D float vector; scale, rotate and normalize change it in place.
 */
package unnamed;

public final class Vector2 {
    public float x;
    public float y;

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final void scale(float factor) {
        this.x *= factor;
        this.y *= factor;
    }

    /**
     * Angle in radians: (1, 0) turned by π/2 becomes (0, -1); oldX keeps x for the second formula
     * after x is overwritten.
     */
    public final void rotate(float angle) {
        float sin = (float)Math.sin(angle);
        float cos = (float)Math.cos(angle);
        float oldX = this.x;
        this.x = cos * this.x + sin * this.y;
        this.y = cos * this.y - sin * oldX;
    }

    public final float length() {
        return (float)Math.sqrt(this.x * this.x + this.y * this.y);
    }

    /**
     * (3, 4) becomes (0.6, 0.8); a zero vector is left as is instead of dividing by zero.
     */
    public final void normalize() {
        float length = this.length();
        if (length != 0.0f) {
            this.x /= length;
            this.y /= length;
        }
    }

    public static float dot(Vector2 a, Vector2 b) {
        return a.x * b.x + a.y * b.y;
    }
}
