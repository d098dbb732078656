/*
 * Binds the list under just.people.search.attributes, in its configured order, to the
 * ProfileAttributeConfig entries the search reads.
 */
package de.braretix.people.business.search

import de.braretix.people.business.profile.model.ProfileAttributeConfig
import org.springframework.boot.context.properties.ConfigurationProperties

@ConfigurationProperties("just.people.search")
data class SearchConfigurationProperties(val attributes: List<ProfileAttributeConfig>)
