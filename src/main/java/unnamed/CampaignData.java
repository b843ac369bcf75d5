package unnamed;

/**
 * Overrides of the home's looks; -1 keeps the player's own choice (set in GameWorld's constructor).
 */
public final class CampaignData {
    public static int backgroundOverride;
    public static int layerOverride;
    public static int paletteOverride;
}
