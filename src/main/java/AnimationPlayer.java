/*
 * Plays one animation out of shared AnimationData. advance() counts ticks against the duration
 * byte of the current frame entry and steps frameIndex, wrapping to 0 at frameCounts[animIndex].
 * draw() decodes the same entry into a frame id and flags and passes them to drawFrame at the
 * stored origin. Each entry is five bytes, found at frameOffsets[animIndex] + frameIndex.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimationPlayer {
    private int originX;
    private int originY;
    public AnimationData data;
    public int animIndex;
    public int frameIndex;
    /**
     * Ticks spent on the current frame; it is cleared whenever the frame or animation changes.
     */
    private int tickCount;
    public boolean paused;
    private int layer;

    public AnimationPlayer() {
        this.originX = 0;
        this.originY = 0;
        this.animIndex = 0;
        this.frameIndex = 0;
    }

    public AnimationPlayer(byte[] bytes, int offset, boolean flag) {
        super();
        this.data = AnimationData.fromBytes(bytes, offset, flag);
    }

    public AnimationPlayer(AnimationData data, int layer) {
        this();
        this.data = data;
        this.layer = layer;
    }

    public AnimationPlayer(byte[] bytes, int offset, boolean flag, int palette, int unused) {
        super();
        this.data = AnimationData.fromBytes(bytes, offset, flag, palette, unused);
    }

    /**
     * After release, draw and advance do nothing until data is set again.
     */
    public final void release() {
        if(this.data != null) {
            this.data.release();
            this.data = null;
        }
    }

    public final void draw(Graphics graphics) {
        if(this.data != null) {
            if(this.data.target != null) {
                // The layer is written into the shared data, so the most recently drawn player
                // decides it.
                this.data.layerIndex = this.layer;
            }

            AnimationData anim = this.data;
            // each frame entry is 5 bytes; byte 4 holds the high bits of the frame id and the flags
            int entry = (anim.frameOffsets[this.animIndex] + this.frameIndex) * 5;
            int frame = anim.frameData[entry] & 255;
            byte flags = anim.frameData[entry + 4];
            // Bits 6–7 of byte 4 become bits 8–9 of the id, e.g. low byte 0x10 with byte 4 0xC0
            // gives 0x310 (784), allowing ids up to 1023.
            frame |= (anim.frameData[entry + 4] & 192) << 2;
            anim.drawFrame(graphics, this, frame, this.originX, this.originY, 0 ^ flags, 0);
        }

        return;
    }

    public final void advance() {
        if((this.data != null) && !(this.paused)) {
            AnimationData anim = this.data;
            int duration = (anim.frameData[(anim.frameOffsets[this.animIndex] + this.frameIndex) * 5 + 1]) & 255;
            // A duration of 0 holds the frame forever; duration d shows the frame for d+1 ticks,
            // e.g. d=3 moves on at the fourth call.
            if(duration > 0) {
                ++this.tickCount;
                if(this.tickCount > duration) {
                    ++this.frameIndex;
                    if(this.data.frameCounts[this.animIndex] <= this.frameIndex) {
                        this.frameIndex = 0;
                    }
                    this.tickCount = 0;
                }
            }
        }
    }

    public final void setOffset(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    final void setAnimation(int animation) {
        // Selecting any animation unpauses, but reselecting the current one keeps its frame and
        // tick position.
        this.paused = false;
        if(this.animIndex != animation) {
            this.animIndex = animation;
            this.frameIndex = 0;
            this.tickCount = 0;
        }
    }

    final boolean isLastFrame() {
        // Requires data to be set.
        if(this.frameIndex == (this.data.frameCounts[this.animIndex] - 1)) {
            return true;
        }

        return false;
    }
}
