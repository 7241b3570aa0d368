package app.browse

/**
 * One network interface reported by a panel in a discovery reply: its name (e.g. "NE20001") and
 * its dotted IPv4 address.
 */
class PanelInterface(var name: String = "", var address: String = "")
