/*
 * At Spring startup, lists the topics on the configured Kafka bootstrap servers and deletes those
 * whose lowercased name starts with one of the listed prefixes. Spring calls afterPropertiesSet
 * once the bootstrap address is injected, so the cleanup runs while the bean is created. Each run
 * creates its own admin client and closes it afterwards. Interruption, execution failure or
 * timeout are logged and not rethrown, so bean creation still completes.
 */
package de.braretix.people.kafka

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings
import org.apache.kafka.clients.admin.KafkaAdminClient
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.InitializingBean
import org.springframework.beans.factory.annotation.Value
import org.springframework.stereotype.Service
import java.util.Locale
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

@Service
class KafkaTopicCleanupService(@Value("\${spring.kafka.bootstrapServers}") private val bootstrapServers: String) :
    InitializingBean {

    @SuppressFBWarnings(
        value = ["RCN_REDUNDANT_NULLCHECK_WOULD_HAVE_BEEN_A_NPE"],
        justification = "https://github.com/spotbugs/spotbugs/issues/756"
    )
    override fun afterPropertiesSet() {
        // Only the bootstrap address is given, so every other admin client setting keeps Kafka's
        // default.
        val config = mapOf<String, Any> (
            "bootstrap.servers" to bootstrapServers
        )
        try {
            // use closes the admin client even when listing fails. The listing waits at most
            // LISTING_TIMEOUT seconds. Prefix matching ignores case.
            KafkaAdminClient.create(config)
                .use { adminClient ->
                    val existingTopics: List<String> = adminClient
                        .listTopics()
                        .listings()
                        .get(LISTING_TIMEOUT.toLong(), TimeUnit.SECONDS)
                        .map { it.name() }
                        .filter { topic ->
                            // this actually searches for existing "prefix topics"
                            TOPICS_TO_CLEANUP.any{ prefix -> topic.lowercase(Locale.ENGLISH).startsWith(prefix) }
                        }
                    // Lowercasing with Locale.ENGLISH keeps matching independent of the JVM's
                    // default locale. For example, JUST.PEOPLE.GROUPS-X becomes
                    // just.people.groups-x and matches, while people.groups matches no prefix.
                    // When nothing matches, no delete request is sent and nothing is logged.
                    if (existingTopics.isNotEmpty()) {
                        LOG.info("Will delete the following old topics:")
                        existingTopics.forEach(LOG::info)
                        adminClient.deleteTopics(existingTopics)
                        LOG.info("Topics deleted successfully")
                    }
                }
        } catch (e: InterruptedException) {
            // Each catch logs the stack trace and then lets the method return normally.
            LOG.error("Error when trying to delete old topics", e)
        } catch (e: ExecutionException) {
            LOG.error("Error when trying to delete old topics", e)
        } catch (e: TimeoutException) {
            LOG.error("Error when trying to delete old topics", e)
        }
    }

    companion object {
        /**
         * Counted in seconds and converted to Long for the get call on the listings future.
         */
        const val LISTING_TIMEOUT = 10

        private val LOG = LoggerFactory.getLogger(KafkaTopicCleanupService::class.java)

        // only delete topics that start with this prefix
        private val TOPICS_TO_CLEANUP: List<String> = listOf(
            "just.people.profileprocessor-",
            "just.people.groups",
            "just.people.groups.members")
    }
}
