// Stand-in for Minecraft's GameTest annotation (the host is not available here): marks a test method taking a
// GameTestHelper; the template is placed before it runs, and it must succeed within timeoutTicks.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    int timeoutTicks() default 100;

    String batch() default "defaultBatch";

    String template() default "";

    long setupTicks() default 0L;

    boolean required() default true;
}
