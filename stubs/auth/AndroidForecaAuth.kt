// Stand-in for the Foreca sign-in service, which these machines lack: it hands out the login and
// password that were set (by default the radar server stand-in's default login).
package auth

object AndroidForecaAuth {
    private var login: String? = "demo"
    private var password: String? = "demo"

    fun getLogin() = login

    fun getPassword() = password

    fun setCredentials(login: String?, password: String?) {
        this.login = login
        this.password = password
    }
}
