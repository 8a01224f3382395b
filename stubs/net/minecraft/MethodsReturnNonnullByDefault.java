// Stand-in for Minecraft's MethodsReturnNonnullByDefault: a marker annotation for packages and types.
package net.minecraft;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Documented
@Retention(RetentionPolicy.CLASS)
public @interface MethodsReturnNonnullByDefault {
}
