/*
 * Plays a scrolling animation and then hands control to a level. start loads the resource, sets
 * endY from the animation length and marks the screen running. Each tick advances scrollY by 66,
 * and once scrollY passes endY + 100, finish releases this widget, starts level 0 and resyncs the
 * screen in slot 1. paint draws the animation only while scrollY is below endY.
 */
package unnamed;

public final class SplashScreen extends Widget
{
    public Animation animation;
    private int endY;
    private int scrollY;
    private boolean running;
    
    {
        this.endY = -1;
        this.scrollY = 0;
    }
    
    public SplashScreen() {
        super((byte)5);
        this.visible = true;
        this.enabled = 1;
    }
    
    public final void start() {
        ResourceSection.load(1854);
        this.animation = new Animation(206, 1854);
        this.endY = this.animation.getLength(0) - 1;
        GameState.setMode(3);
        this.running = true;
        this.onFire();
    }
    
    private void finish() {
        if (this.running) {
            this.release();
            GameWorld.startLevel(0, true);
            if (Sound.enabled) {
                // With sound enabled, busyMode makes containers show blinking text in place of
                // their contents.
                Container.busyMode = true;
            }
            ((GameScreen)GameState.screens.get(1)).syncState();
            GameState.setMode(0);
        }
    }
    
    @Override
    public final void paint(final ResourceSection resourceSection) {
        GameWorld.resetClip(resourceSection);
        resourceSection.fillColor = 0;
        resourceSection.setClip(0, 0, 240, 320);
        if (this.running && this.animation != null && this.scrollY < this.endY) {
            this.animation.draw(resourceSection, 0, this.scrollY, 120, 160, 0);
        }
    }
    
    @Override
    public final void tick() {
        if (this.running) {
            // With endY 299, scrollY steps 0, 66 … 396, 462, and finish first runs on the tick
            // that sees 462.
            if (this.scrollY > this.endY + 100) {
                this.finish();
            }
            this.scrollY += 66;
        }
    }
    
    @Override
    public final boolean onFire() {
        if (this.running) {
            // While running, the fire key only sets command 0.
            this.setCommand(0);
            return true;
        }
        return false;
    }
    
    @Override
    public final boolean handleSelect() {
        return false;
    }
}
