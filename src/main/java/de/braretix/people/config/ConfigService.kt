/*
 * Reads and writes two per-tenant feature flags, the birthday list and absences, through
 * ConfigRepository. Every getter and setter looks up the tenant's row, falling back to a default.
 * Setters change one flag and save the whole row, so the first setter call for a new tenant stores
 * a row whose other flag is false.
 */
package de.braretix.people.config

import de.braretix.people.model.TenantId
import de.braretix.people.persistence.ConfigRepository
import de.braretix.people.persistence.model.DbConfig
import org.springframework.stereotype.Service

@Service
class ConfigService(private val configRepository: ConfigRepository){
   // Tenants without a stored config get an unsaved default with all features disabled
   private fun getConfig(tenantId:TenantId)
       =  configRepository.findById(tenantId.getId()).orElse(DbConfig(tenantId.getId(), false,false))

    fun isBirthdayListEnabled(tenantId: TenantId): Boolean = getConfig(tenantId).isBirthdayListEnabled

    fun isAbsenceEnabled(tenantId: TenantId): Boolean = getConfig(tenantId).isAbsenceEnabled
    fun setBirthdayListEnabled(tenantId: TenantId, enabled: Boolean) {
        val config = getConfig(tenantId)
        config.isBirthdayListEnabled= enabled
        configRepository.save(config)
    }
    fun setAbsenceEnabled(tenantId: TenantId, enabled: Boolean){
        val config = getConfig(tenantId)
        config.isAbsenceEnabled= enabled
        configRepository.save(config)
    }
}
