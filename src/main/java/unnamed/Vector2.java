package unnamed;

public final class Vector2 {
    public float x;
    public float y;

    public Vector2(float f, float f2) {
        this.x = f;
        this.y = f2;
    }

    public final void scale(float f) {
        this.x *= f;
        this.y *= f;
    }

    public final void rotate(float f) {
        float f2 = (float)Math.sin(f);
        float f3 = (float)Math.cos(f);
        float f4 = this.x;
        this.x = f3 * this.x + f2 * this.y;
        this.y = f3 * this.y - f2 * f4;
    }

    public final float length() {
        return (float)Math.sqrt(this.x * this.x + this.y * this.y);
    }

    public final void normalize() {
        float f;
        if ((f = this.length()) != 0.0f) {
            this.x /= f;
            this.y /= f;
        }
    }

    public static float dot(Vector2 vector2, Vector2 vector22) {
        return vector2.x * vector22.x + vector2.y * vector22.y;
    }
}
