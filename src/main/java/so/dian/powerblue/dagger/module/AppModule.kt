/*
 * An empty Dagger module; it declares no bindings at all.
 */
package so.dian.powerblue.dagger.module

import dagger.Module

@Module
class AppModule(){

}
