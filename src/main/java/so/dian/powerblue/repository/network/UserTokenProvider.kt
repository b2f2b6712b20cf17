package so.dian.powerblue.repository.network

interface UserTokenProvider {
	val userToken: String?
}
