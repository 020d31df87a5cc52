package ch.garmevio.common.promotions;

import android.app.Activity;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Cross-promotion campaigns for the maker's other apps. This edition has no campaign source, so no campaign is
 * ever selected and the home screen shows its review button instead.
 */
public enum PromotionCampaignsManager {
    /**
     * Enum singleton: one instance per process, created on first use.
     */
    INSTANCE;

    public interface CampaignListener {
        void onCampaignChanged();
    }

    /**
     * The icon sizes a caller can ask for; only PX_128 exists.
     */
    public enum IconSize {
        PX_128
    }

    /**
     * A LinkedHashSet keeps listeners in the order added and ignores a second add of the same one.
     */
    private final Set<CampaignListener> listeners = new LinkedHashSet<CampaignListener>();

    public void addListener(CampaignListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CampaignListener listener) {
        listeners.remove(listener);
    }

    /** Picks the campaign to promote; true if there is one. */
    public boolean selectCampaign(Activity activity) {
        return false;
    }

    /** The selected campaign's icon, 0 while none is selected. */
    public int getIconResource(IconSize size) {
        return 0;
    }

    /** Shows the selected campaign's popup; nothing while none is selected. */
    public void showPopup(Activity activity) {
    }
}
