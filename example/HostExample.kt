/*
 * The host example: starts the app under Robolectric and runs a calls file, one call a line, the
 * way JavaScript would drive the LightShadowCamera module.
 *   mvn -q test -Dtest=HostExample -Dcalls=example/calls.txt
 * A line is a module function's name followed by its arguments as JSON values, or one of the
 * host's words: view, unview, grant, gravity X Y Z, back, destroy. Blank lines and lines starting
 * with # are skipped.
 */
package example

import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HostExample {
  @Test
  fun run() {
    val calls = System.getProperty("calls")
    assumeTrue("no -Dcalls=FILE given", calls != null)
    val host = Host.start()
    println(host.startLine())
    File(calls!!).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach {
      println(host.run(it))
    }
  }
}
