// Stand-in for Hub's bean(): a Spring bean for code that Spring does not create
package jetbrains.jetpass.spring

import kotlin.properties.ReadOnlyProperty
import org.springframework.context.ApplicationContext
import org.springframework.context.ApplicationContextAware
import org.springframework.stereotype.Component

@Component
class SpringContext : ApplicationContextAware {
    override fun setApplicationContext(applicationContext: ApplicationContext) {
        context = applicationContext
    }

    companion object {
        lateinit var context: ApplicationContext
    }
}

inline fun <reified T : Any> bean() = ReadOnlyProperty<Any?, T> { _, _ -> SpringContext.context.getBean(T::class.java) }
