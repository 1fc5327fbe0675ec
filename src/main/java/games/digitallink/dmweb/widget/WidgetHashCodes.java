package games.digitallink.dmweb.widget;

import java.util.Objects;

/**
 * Hash combiners using a multiplier of 31 and no starting seed, so the results differ from
 * Objects.hash over the same values, which starts from 1. Booleans hash to 1231 (true) or 1237
 * (false), null objects hash to 0, and overflow wraps silently.
 */
public final class WidgetHashCodes {
    /**
     * Example: hash(1, 2, 3, 4) = ((1*31 + 2)*31 + 3)*31 + 4 = 31810.
     */
    public static int hash(int i0, int i1, int i2, int i3){return ((i0 * 31 + i1) * 31 + i2) * 31 + i3;}

    public static int hash(int i0, Object o1, Object o2){return (i0 * 31 + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2);}

    public static int hash(Object o1, Object o2){return Objects.hashCode(o1) * 31 + Objects.hashCode(o2);}

    public static int hash(boolean z0, int i1, int i2){return (Boolean.hashCode(z0) * 31 + i1) * 31 + i2;}

    public static int hash(boolean z0, Object o1){return Boolean.hashCode(z0) * 31 + Objects.hashCode(o1);}

    public static int hash(boolean z0, Object o1, Object o2, Object o3, Object o4){return (((Boolean.hashCode(z0) * 31 + Objects.hashCode(o1)) * 31 + Objects.hashCode(o2)) * 31 + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4);}

    public static int hash(boolean z0, boolean z1, int i2, int i3, int i4, Object o5){return ((((Boolean.hashCode(z0) * 31 + Boolean.hashCode(z1)) * 31 + i2) * 31 + i3) * 31 + i4) * 31 + Objects.hashCode(o5);}

    public static int hash(boolean z0, boolean z1, int i2, Object o3, Object o4, Object o5){return ((((Boolean.hashCode(z0) * 31 + Boolean.hashCode(z1)) * 31 + i2) * 31 + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5);}

    public static int hash(boolean z0, boolean z1, int i2, Object o3, Object o4, Object o5, Object o6){return (((((Boolean.hashCode(z0) * 31 + Boolean.hashCode(z1)) * 31 + i2) * 31 + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31 + Objects.hashCode(o6);}

    public static int hash(boolean z0, boolean z1, boolean z2, int i3, Object o4, Object o5, Object o6){return (((((Boolean.hashCode(z0) * 31 + Boolean.hashCode(z1)) * 31 + Boolean.hashCode(z2)) * 31 + i3) * 31 + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31 + Objects.hashCode(o6);}

    public static int hash(boolean z0, boolean z1, boolean z2, Object o3, Object o4, Object o5, Object o6, Object o7, Object o8, Object o9){return ((((((((Boolean.hashCode(z0) * 31 + Boolean.hashCode(z1)) * 31 + Boolean.hashCode(z2)) * 31 + Objects.hashCode(o3)) * 31 + Objects.hashCode(o4)) * 31 + Objects.hashCode(o5)) * 31 + Objects.hashCode(o6)) * 31 + Objects.hashCode(o7)) * 31 + Objects.hashCode(o8)) * 31 + Objects.hashCode(o9);}
}
