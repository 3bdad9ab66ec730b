package obteria.makingfacialexpressions;

import java.io.Serializable;

/**
 * A point that can be written with ObjectOutputStream, which PointF can't. The fixed
 * serialVersionUID lets points written by one build read back in the next.
 */
public class MyPointF implements Serializable {

    private static final long serialVersionUID = 1L;

    public float x, y;

    public MyPointF(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
