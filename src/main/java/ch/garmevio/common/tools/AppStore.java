package ch.garmevio.common.tools;

/**
 * The store the app is distributed through, and what it allows. The app names its store by id
 * (0 Google Play, 1 Amazon, 2 Samsung Apps, 3 T-Store, 100 none); the answers are those of an ordinary store.
 */
public abstract class AppStore {
    /**
     * Supplies the store id: 0, 1, 2, 3 or 100 as listed above.
     */
    public abstract int getStoreId();

    public int getId() {
        // getId() and getStoreId() always give the same value.
        return getStoreId();
    }

    public String getName() {
        // Any id other than 1, 2 or 3, including 0 and 100, is named "Google Play".
        switch (getId()) {
            case 1:
                return "Amazon Appstore";
            case 2:
                return "Samsung Apps";
            case 3:
                return "T-Store";
        }
        return "Google Play";
    }

    public String getStoreName() {
        return getName();
    }

    public boolean isProEdition() {
        return false;
    }

    public boolean hasProLicense() {
        return false;
    }

    public boolean isProUnlocked() {
        return false;
    }

    public boolean isAboutOnly() {
        return false;
    }

    public boolean hidesCredits() {
        return false;
    }

    public boolean showsPrivacyStatement() {
        // The only flag whose default is true.
        return true;
    }

    public boolean stripsMarketLinks() {
        return false;
    }

    public boolean hidesTwitterButton() {
        return false;
    }

    public boolean hidesExternalLinks() {
        return false;
    }

    public boolean isLinkingDisabled() {
        return false;
    }

    public boolean isRestrictedStore() {
        return false;
    }

    public boolean isChinaBuild() {
        return false;
    }
}
