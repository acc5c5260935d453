package app.ui;

import java.util.Objects;

/** A name paired with a value. */
public final class NamedValue {
    public final String name;
    public final String value;

    public NamedValue(String name, String value) {
        // name must not be null; value may be.
        this.name = Objects.requireNonNull(name, "name");
        this.value = value;
    }
}
