/*
 * Runtime method annotation read by reflection. Its defaults are a name of "sign", an empty
 * exclude list, inDataJson false, and the DEFAULT SignStrategyImpl.
 */
package so.dian.powerblue.repository.network;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SignParameters {

    String value() default "sign";

    String[] exclude() default {};

    boolean inDataJson() default false;

    SignStrategyImpl strategy() default SignStrategyImpl.DEFAULT;
}
