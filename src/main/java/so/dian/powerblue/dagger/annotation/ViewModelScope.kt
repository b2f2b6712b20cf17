/*
 * Dagger scope, retained at runtime, under which scoped bindings are created once per component.
 */
package so.dian.powerblue.dagger.annotation

import javax.inject.Scope

@Scope
@Retention(AnnotationRetention.RUNTIME)
annotation class ViewModelScope
