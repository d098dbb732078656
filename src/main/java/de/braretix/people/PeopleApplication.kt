/*
 * Boots the Spring application, scanning components and configuration-properties classes across
 * all of de.braretix. Its one bean hands Guava's Jackson module to Spring, so the shared
 * ObjectMapper can write Guava collections.
 */
package de.braretix.people

import com.fasterxml.jackson.datatype.guava.GuavaModule
import org.springframework.boot.autoconfigure.SpringBootApplication
import org.springframework.boot.context.properties.ConfigurationPropertiesScan
import org.springframework.boot.runApplication
import org.springframework.context.annotation.Bean

@SpringBootApplication(scanBasePackages = ["de.braretix"])
@ConfigurationPropertiesScan
class PeopleApplication {
    /**
     * Lets Jackson write the facets of a page, an ImmutableMultimap.
     */
    @Bean
    fun guavaModule() = GuavaModule()
}

fun main(args: Array<String>) {
    runApplication<PeopleApplication>(*args)
}
