// Stand-in for fleet's RPC library: marks API kept while RPC values move between fleet's and rd's models.
package fleet.openmap

@RequiresOptIn("Used while RPC values move between fleet's and rd's models")
@Retention(AnnotationRetention.BINARY)
annotation class FleetToRdMigration
