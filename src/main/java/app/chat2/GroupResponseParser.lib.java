// Library-only parts of app.chat2.GroupResponseParser (unrelated merged library role: accept(ConfigTarget) of settings.Configurable),
// moved out of the build: the real (unidentified) library jar holds this code. Lines kept verbatim from the first commit.

// first-commit lines 6-7: imports used only by accept()
import config.ConfigTarget;
import config.ConfigValue;

// first-commit lines 9-9: import of the library interface
import settings.Configurable;

// first-commit lines 22-22: class line naming the library interface Configurable (now implements Fetcher only)
public final class GroupResponseParser implements Fetcher, Configurable {

// first-commit lines 52-59: accept(Object): Configurable.accept
    /**
     * Casts both value and source to ConfigValue, so this only works on instances built with
     * ConfigValue arguments. Otherwise it throws ClassCastException.
     */
    @Override public void accept(Object target) {
        ((ConfigTarget) target).update((ConfigValue) value, (ConfigValue) source, variant);
    }

