// Stand-in for the Xodus entity browser's index page: a small template whose <!--custom--> marker
// postProcess may fill.
package jetbrains.xodus.browser.web.resources

open class IndexHtmlPage(val context: String) {

    open fun String.postProcess(): String = replace("<!--custom-->", "")

    fun render(): String = """<!DOCTYPE html>
<html><head><meta charset="utf-8"><base href="$context/"><title>Entity browser</title><!--custom--></head>
<body><h1>Entity browser</h1><p><a href="api/dbs">Databases</a></p></body></html>
""".postProcess()
}
