// Stands in for the app's HTTP backend, which can't be had: an in-memory server on a loopback port
// that answers every path the app calls (the API under /intelligent on the backend and portal
// domains, the upload host, the served files, the domain root for time sync and the Zhiyan
// collector), computing each answer from its state and the request, in the shapes the app parses.
package com.miravik.backend

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random

class MiravikBackend {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val pool = Executors.newCachedThreadPool()
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    // ---- what tests and the start command set or read
    /** text, file names and image bytes carrying one of these words fail the audit (221010) */
    val blockedWords = linkedSetOf("赌博", "色情", "暴力")
    /** phones bound to a marketing account: their users are USER_TYPE_NORMAL, all others guests */
    val advertiserPhones = linkedSetOf<String>()
    var guestFreeTries = 3
    /** tasks created while this is set end failed (status 30) instead of with images */
    var generationFails = false
    var tokenTtlSeconds = 7200L
    /** (phone, code) of every SMS sent, oldest first */
    val smsLog = mutableListOf<Pair<String, String>>()
    /** records the Zhiyan reporter posted to the collector */
    val events = mutableListOf<Map<String, Any?>>()
    val config = linkedMapOf<String, Any?>("app_multi_banners" to listOf<Any>(), "app_tool_tips" to listOf<Any>())
    val enums = linkedMapOf<String, Any?>("resolution" to listOf("1024x1024" to "1:1", "864x1152" to "3:4",
        "1152x864" to "4:3", "720x1280" to "9:16", "1280x720" to "16:9").mapIndexed { i, (code, label) ->
        mapOf("code" to code, "label" to label, "desc" to code.replace("x", " × "), "is_default" to if (i == 0) 1 else 0) })
    val industries = mutableListOf(industry(1, "电商", 0), industry(101, "服饰鞋包", 1), industry(2, "游戏", 0),
        industry(201, "休闲游戏", 2))

    // ---- state
    private val users = linkedMapOf<String, User>()
    private val tokens = hashMapOf<String, Token>()
    private val refreshTokens = hashMapOf<String, String>()
    private val smsCodes = hashMapOf<String, Pair<String, Long>>()
    private val assets = linkedMapOf<String, Asset>()
    private val tasks = linkedMapOf<String, Task>()
    private val uploads = hashMapOf<String, Upload>()
    private val forwards = hashMapOf<String, Forward>()
    private val creatives = linkedMapOf<String, Creative>()
    private val follows = mutableListOf<Pair<String, String>>() // follower to followee, oldest first
    private val rewrites = hashMapOf<String, Pair<List<Map<String, Any?>>, Int>>()
    private val files = hashMapOf<String, ByteArray>()
    private var lastId = 100000L
    private val posterStyles = listOf("商务" to listOf("简约", "科技"), "节日" to listOf("喜庆", "国潮")).map { (group, names) ->
        mapOf("class" to group, "style" to names.map { mapOf("name" to it, "url" to store(placeholderPng(240, 320, it), "png")) })
    }

    fun start(): MiravikBackend = apply {
        server.createContext("/") { handle(it) }
        server.executor = pool
        server.start()
    }

    fun stop() {
        server.stop(0)
        pool.shutdownNow()
    }

    @Synchronized fun smsCode(phone: String): String? = smsLog.lastOrNull { it.first == phone }?.second

    @Synchronized fun expireAccessTokens() = tokens.values.forEach { it.expiresAt = 0 }

    /** Adds a ranked creative (ad material) with its metrics; its image is a stored placeholder. */
    @Synchronized fun addCreative(
        title: String, video: Boolean = false, industryId: Long = 0, secondIndustryId: Long = 0, brand: String = "",
        templateId: Int = 0, placements: List<Int> = emptyList(), width: Int = 1080, height: Int = 1080, images: Int = 1,
        ctr: Double = 0.0, cvr: Double = 0.0, impCvr: Double = 0.0, exposure: Long = 0, plays: Long = 0,
    ): String {
        val id = nextId()
        val paths = (0 until images).map { store(placeholderPng(width / 4, height / 4, "$id-$it"), "png") }
        val metrics = mapOf("ctr" to ctr, "cvr" to cvr, "imp_cvr" to impCvr, "exposure_count" to exposure.toDouble(),
            "play_count" to plays.toDouble(), "comprehensive_score" to ctr * 50 + cvr * 30 + impCvr * 20 + Math.log10(1.0 + exposure))
        creatives[id] = Creative(id, title, video, industryId, secondIndustryId, brand, templateId, placements, metrics, paths, width, height)
        return id
    }

    private fun industry(id: Long, name: String, parent: Long) =
        mapOf("industry_id" to id, "display_name" to name, "status" to "active", "parent_id" to parent, "level" to if (parent == 0L) 1 else 2)

    // ---- HTTP plumbing
    private class Answer(val status: Int, val body: Any?) : RuntimeException(null, null, false, false)
    private class Req(val path: String, val p: Map<String, Any?>, val body: ByteArray, val user: User?)

    private fun handle(ex: HttpExchange) {
        val (status, body) = try {
            val raw = ex.requestBody.readBytes()
            synchronized(this) { dispatch(ex, raw) }
        } catch (a: Answer) {
            a.status to a.body
        } catch (e: Exception) {
            500 to fail(500, e.toString())
        }
        ex.responseHeaders["Date"] = DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(java.time.ZoneOffset.UTC))
        val bytes = when (body) {
            null -> null
            is ByteArray -> body.also {
                ex.responseHeaders["Content-Type"] = if (ex.requestURI.path.endsWith(".png")) "image/png" else "application/octet-stream"
            }
            else -> gson.toJson(body).toByteArray().also { ex.responseHeaders["Content-Type"] = "application/json; charset=utf-8" }
        }
        ex.sendResponseHeaders(status, if (bytes == null || ex.requestMethod == "HEAD") -1 else bytes.size.toLong())
        if (bytes != null && ex.requestMethod != "HEAD") ex.responseBody.write(bytes)
        ex.close()
    }

    private fun dispatch(ex: HttpExchange, raw: ByteArray): Pair<Int, Any?> {
        val path = ex.requestURI.rawPath.replace(Regex("/+"), "/").removePrefix("/intelligent").ifEmpty { "/" }
        val p = linkedMapOf<String, Any?>()
        parseQuery(ex.requestURI.rawQuery, p)
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.contains("json") && raw.isNotEmpty()) p.putAll(parseJson(String(raw)))
        if (type.contains("x-www-form-urlencoded")) parseQuery(String(raw), p)
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        val user = tokens[bearer]?.takeIf { it.expiresAt > System.currentTimeMillis() }?.let { users[it.userId] }
        val r = Req(path, p, raw, user)
        return when {
            path == "/" -> 200 to null
            path == "/collect" -> 200 to collect(r)
            path.startsWith("/upload/") -> uploadPart(r)
            path.startsWith("/files/") -> files[path]?.let { 200 to it } ?: (404 to fail(404, "not found"))
            path == "/api/v1/auth/token" -> authToken(r)
            else -> route(r)?.let { 200 to it } ?: (404 to fail(404, "not found: $path"))
        }
    }

    private fun route(r: Req): Any? = when (r.path) {
        "/api/v1/sms/create" -> smsCreate(r)
        "/api/v1/user/info/get" -> ok(userInfo(me(r)))
        "/api/v1/user/info/update" -> updateUser(r)
        "/api/v1/user/profile/get" -> userOf(r.p.str("user_id", "account_id")).let {
            ok(mapOf("id" to it.id, "nick_name" to it.nickName, "avatar" to it.avatar, "original_avatar" to it.originalAvatar,
                "background" to it.background, "profile" to it.profile))
        }
        "/api/v1/user/statistic/get" -> statistic(r)
        "/api/v1/user/follow/create", "/api/v1/user/follow/delete" -> follow(r)
        "/api/v1/user/following/list", "/api/v1/user/fans/list" -> followList(r)
        "/api/v1/assets/create" -> createAsset(r)
        "/api/v1/assets/get", "/api/v1/assets/recommend/get" -> ok(assetJson(visibleAsset(r), r.user))
        "/api/v1/assets/update" -> updateAsset(r)
        "/api/v1/assets/share/list", "/api/v1/assets/like/list", "/api/v1/assets/recommend/list" -> assetList(r)
        "/api/v1/assets/like/create", "/api/v1/assets/like/delete" -> like(r)
        "/api/v1/assets/forward/create", "/api/v1/forward/create" -> forwardCreate(r)
        "/api/v1/assets/forward/get" -> ok(assetJson(forwardOf(r).assetId?.let { assets[it] }?.takeIf { !it.deleted }
            ?: halt(1000404, "作品已删除"), r.user))
        "/api/v1/forward/get" -> forwardOf(r).let {
            ok(mapOf("forward_id" to it.id, "forward_method" to it.method, "landing_query" to it.landingQuery))
        }
        "/api/v1/tasks/create" -> createTask(r)
        "/api/v1/tasks/get" -> ok(taskJson(advance(taskOf(r, r.p.str("task_id")))))
        "/api/v1/tasks/list" -> taskList(r)
        "/api/v1/tasks/delete" -> run {
            // An id is a task's, or one of its sub tasks' (the asset preview deletes one result by its
            // sub task id); a task goes with its last result.
            r.p.list("task_ids").forEach { id ->
                val parent = tasks.values.firstOrNull { id in it.subTaskIds }
                if (parent == null) taskOf(r, id).also { it.deleted = true; it.assets.forEach { a -> a.deleted = true } }
                else taskOf(r, parent.id).also { t ->
                    t.assets.getOrNull(t.subTaskIds.indexOf(id))?.deleted = true
                    if (t.assets.all { it.deleted }) t.deleted = true
                }
            }
            ok()
        }
        "/api/v1/muse/config/get" -> ok(r.p.list("keys").filter { it in config }.associateWith { config[it] })
        "/api/v1/muse/enums/get" -> ok(r.p.list("keys").filter { it in enums }.map { mapOf("key" to it, "list" to enums[it]) })
        "/api/v1/muse/audit/create" -> me(r).let { audit(r.p.str("content")); ok(mapOf("auditCode" to 100, "auditMsg" to "")) }
        "/api/v1/muse/prompt/rewrite/create" -> rewriteCreate(r)
        "/api/v1/muse/prompt/rewrite/get" -> rewriteGet(r)
        "/api/v1/muse/asr/temp-credentials/create" -> me(r).let {
            val now = System.currentTimeMillis() / 1000
            ok(mapOf("app_id" to "1300000000", "tmp_secret_id" to "AKID" + key(), "tmp_secret_key" to key(), "token" to key() + key(),
                "start_time" to now, "expired_time" to now + r.p.int("duration_seconds", 1800), "from_cache" to 0))
        }
        "/muse/poster_mkt/style/list" -> ok(mapOf("style_list" to posterStyles))
        "/muse/ranking/template/list" -> templateList(r)
        "/muse/ranking/template/industry-tags" -> ok(templates().flatMap { templateTags(it).first }.distinct())
        "/muse/ranking/template/style-tags" -> ok(templates().filter { templateType(r.p) in listOf(0, if (it.video) 3 else 2) }
            .flatMap { templateTags(it).second }.distinct())
        "/api/v1/inspiration/ranking_list/get" -> rankingList(r)
        "/api/v1/inspiration/ranking_detail/get" ->
            ok(creativeJson(creatives[r.p.str("ranking_id")] ?: halt(1000404, "榜单素材不存在"), r.user, true))
        "/api/v1/inspiration/ranking_collect/update" -> me(r).let { u ->
            val id = r.p.str("ranking_id")
            if (id !in creatives && assets[id]?.shared != true) halt(1000404, "内容不存在")
            if (r.p.str("preference") == "USER_PREFERENCE_COLLECT") u.collects += id else u.collects -= id
            ok(mapOf("ranking_id" to id, "collect" to (id in u.collects)))
        }
        "/api/v1/inspiration/industry/list" -> ok(mapOf("industry_list" to industries))
        "/muse/upload/init" -> uploadInit(r)
        "/muse/upload/finish" -> uploadFinish(r)
        else -> null
    }

    // ---- login and users
    private fun smsCreate(r: Req): Any {
        val phone = r.p.str("phone")
        if (!phone.matches(Regex("1\\d{10}"))) halt(1000420, "手机号格式不正确")
        if (r.p.str("ticket").isBlank() || r.p.str("randstr").isBlank()) halt(1000422, "请先完成安全验证")
        val code = Random.nextInt(1_000_000).toString().padStart(6, '0')
        smsCodes[phone] = code to System.currentTimeMillis() + 5 * 60_000
        smsLog += phone to code
        println("[MiravikBackend] SMS code for $phone: $code")
        return ok(mapOf("phone" to phone, "expire_seconds" to 300))
    }

    /** OAuth-style answers: the token fields at the top level, errors as HTTP 400 with error_code. */
    private fun authToken(r: Req): Pair<Int, Any?> {
        val user = when (r.p.str("grant_type")) {
            "password" -> {
                val phone = r.p.str("username")
                val sent = smsCodes[phone]
                if (sent == null || sent.first != r.p.str("password") || sent.second < System.currentTimeMillis()) {
                    return 400 to mapOf("error" to "invalid_grant", "error_code" to 1000421,
                        "error_description" to "验证码错误或已失效，请重新获取")
                }
                smsCodes -= phone
                users.values.firstOrNull { it.phone == phone } ?: User(nextId(), phone).also { users[it.id] = it }
            }
            "refresh_token" -> refreshTokens.remove(r.p.str("refresh_token"))?.let { users[it] }
                ?: return 400 to mapOf("error" to "invalid_grant", "error_code" to 221002,
                    "error_description" to "登录已过期，请重新登录")
            else -> return 400 to mapOf("error" to "unsupported_grant_type", "error_description" to "不支持的授权方式")
        }
        val access = key() + key()
        val refresh = key() + key()
        tokens[access] = Token(user.id, System.currentTimeMillis() + tokenTtlSeconds * 1000)
        refreshTokens[refresh] = user.id
        return 200 to mapOf("access_token" to access, "refresh_token" to refresh, "expires_in" to tokenTtlSeconds,
            "token_type" to "Bearer", "user" to userInfo(user))
    }

    private fun userInfo(u: User) = mapOf("user_id" to u.id, "phone" to u.phone, "nick_name" to u.nickName, "avatar" to u.avatar,
        "original_avatar" to u.originalAvatar, "background" to u.background, "profile" to u.profile,
        "user_type" to if (u.phone in advertiserPhones) "USER_TYPE_NORMAL" else "USER_TYPE_GUEST")

    private fun updateUser(r: Req): Any {
        val u = me(r)
        r.p.str("nick_name").takeIf { it.isNotBlank() }?.let { audit(it); u.nickName = it }
        r.p.str("profile").takeIf { it.isNotBlank() }?.let { audit(it); u.profile = it }
        fun image(key: String): String? = r.p.str(key).takeIf { it.isNotBlank() }?.let { id ->
            val a = assets[id]?.takeIf { it.ownerId == u.id } ?: halt(1000404, "图片不存在")
            if (a.rejectReason.isNotEmpty()) halt(221010, a.rejectReason)
            url + a.path
        }
        image("avatar_id")?.let { u.avatar = it }
        image("original_avatar_id")?.let { u.originalAvatar = it }
        image("background_id")?.let { u.background = it }
        return ok(userInfo(u))
    }

    private fun relation(me: User?, other: User): String {
        val out = me != null && (me.id to other.id) in follows
        val back = me != null && (other.id to me.id) in follows
        return when {
            out && back -> "FOLLOW_TYPE_MUTUAL"
            out -> "FOLLOW_TYPE_FOLLOWING"
            back -> "FOLLOW_TYPE_FOLLOWED"
            else -> "FOLLOW_TYPE_NONE"
        }
    }

    private fun statistic(r: Req): Any {
        val u = if (r.p.str("account_id", "user_id").isBlank()) me(r) else userOf(r.p.str("account_id", "user_id"))
        return ok(mapOf("following_count" to follows.count { it.first == u.id }, "fans_count" to follows.count { it.second == u.id },
            "liked_count" to assets.values.filter { it.ownerId == u.id && !it.deleted }.sumOf { it.likes.size },
            "follow_type" to relation(r.user, u)))
    }

    private fun follow(r: Req): Any {
        val u = me(r)
        val other = userOf(r.p.str("follow_account_id"))
        if (other.id == u.id) halt(1000400, "不能关注自己")
        follows.remove(u.id to other.id)
        if (r.path.endsWith("create")) follows += u.id to other.id
        return ok(mapOf("is_following" to ((u.id to other.id) in follows), "follower_count" to follows.count { it.second == other.id }))
    }

    private fun followList(r: Req): Any {
        val u = me(r)
        val ids = if (r.path.contains("following")) follows.filter { it.first == u.id }.map { it.second }
        else follows.filter { it.second == u.id }.map { it.first }
        val (items, info) = paged(r.p, ids.reversed().mapNotNull { users[it] })
        return ok(items.map { mapOf("account_id" to it.id, "nick_name" to it.nickName, "avatar" to it.avatar,
            "follow_type" to relation(u, it), "description" to it.profile) }, info)
    }

    // ---- assets, likes, shares
    private fun createAsset(r: Req): Any {
        val u = me(r)
        val source = r.p.str("url")
        if (source.isBlank()) halt(1000400, "缺少图片地址")
        val path = source.removePrefix(url).takeIf { it in files } ?: halt(1000400, "图片地址无法访问")
        val bytes = files.getValue(path)
        val (w, h) = imageSize(bytes)
        val a = Asset(nextId(), u.id, r.p.int("asset_type") == 3, path, w, h).apply {
            title = r.p.str("title"); fileSize = bytes.size.toLong(); fileName = path.substringAfterLast('/')
            subType = r.p.str("asset_sub_type").ifBlank { subType }; taskType = r.p.int("task_type")
            rejectReason = blocked(source, String(bytes, Charsets.ISO_8859_1))
        }
        assets[a.id] = a
        return ok(mapOf("asset_id" to a.id, "cdn_url" to url + path))
    }

    private fun visibleAsset(r: Req): Asset {
        val a = assets[r.p.str("asset_id")]?.takeIf { !it.deleted } ?: halt(1000404, "资产不存在")
        if (a.shared || a.ownerId == r.user?.id) return a
        if (r.user == null) me(r)
        halt(1000403, "无权查看该资产")
    }

    private fun updateAsset(r: Req): Any {
        val u = me(r)
        val a = assets[r.p.str("asset_id")]?.takeIf { !it.deleted && it.ownerId == u.id } ?: halt(1000404, "资产不存在")
        r.p.obj("extra").str("brief").takeIf { it.isNotBlank() }?.let { audit(it); a.brief = it }
        if (r.p.containsKey("is_share")) {
            val share = r.p.bool("is_share")
            if (share && a.rejectReason.isNotEmpty()) halt(221010, a.rejectReason)
            if (share && !a.shared) a.sharedAt = System.currentTimeMillis()
            a.shared = share
        }
        return ok(assetJson(a, u))
    }

    private fun assetList(r: Req): Any {
        val accountId = r.p.str("account_id").ifBlank { if (r.path.contains("recommend")) "" else me(r).id }
        val types = r.p.list("asset_types") + r.p.list("asset_type")
        val wanted = types.map { it == "3" || it == "49" || it == "ASSET_TYPE_VIDEO" }.toSet()
        val published = assets.values.filter { it.shared && !it.deleted && (wanted.isEmpty() || it.video in wanted) }
        val list = when {
            r.path.contains("like") -> published.filter { accountId in it.likes }.sortedByDescending { it.likes[accountId] }
            r.path.contains("share") -> published.filter { it.ownerId == accountId }.sortedByDescending { it.sharedAt }
            else -> published.sortedByDescending { it.sharedAt }
        }
        val (items, info) = paged(r.p, list)
        return ok(items.map { assetJson(it, r.user) }, info)
    }

    private fun like(r: Req): Any {
        val u = me(r)
        val a = visibleAsset(r)
        if (r.path.endsWith("create")) a.likes.putIfAbsent(u.id, System.nanoTime()) else a.likes -= u.id
        return ok(mapOf("asset_id" to a.id, "liked" to (u.id in a.likes), "like_count" to a.likes.size))
    }

    private fun assetJson(a: Asset, viewer: User?): Map<String, Any?> {
        val owner = users[a.ownerId]
        val cdn = url + a.path
        val taskType = if (a.taskType > 0) a.taskType.toString() else ""
        val extra = mapOf("brief" to a.brief, "task_id" to a.taskId, "sub_task_id" to a.subTaskId, "task_type" to taskType,
            "task_sub_type" to if (a.taskSubType > 0) a.taskSubType.toString() else "", "nick_name" to owner?.nickName,
            "avatar" to owner?.avatar, "is_like" to (viewer?.id in a.likes), "payload_info" to a.payload)
        return mapOf("asset_id" to a.id, "account_id" to a.ownerId, "asset_type" to if (a.video) "ASSET_TYPE_VIDEO" else "ASSET_TYPE_IMAGE",
            "asset_sub_type" to a.subType, "source_type" to a.sourceType.toString(), "task_id" to a.taskId, "task_type" to taskType,
            "status" to if (a.rejectReason.isEmpty()) "ASSET_STATUS_READY" else "ASSET_STATUS_REJECTED", "audit_reject_reason" to a.rejectReason,
            "title" to a.title, "cdn_url" to cdn, "preview_cdn_url" to cdn, "watermarked_cdn_url" to cdn, "cover_image_url" to cdn,
            "like_count" to a.likes.size.toString(), "favorite_count" to users.values.count { a.id in it.collects }.toString(),
            "forward_count" to a.forwards.toString(), "file_name" to a.fileName, "file_type" to a.fileName.substringAfterLast('.', ""),
            "file_size" to a.fileSize, "is_liked" to (viewer?.id in a.likes), "collect" to (viewer != null && a.id in viewer.collects),
            "is_favorited" to (viewer != null && a.id in viewer.collects), "is_share" to if (a.shared) 1 else 0,
            "meta" to mapOf("width" to a.width, "height" to a.height, "duration" to 0), "extra" to extra,
            "created_time" to time(a.created), "created_at" to time(a.created), "updated_at" to time(maxOf(a.created, a.sharedAt)))
    }

    private fun forwardCreate(r: Req): Any {
        me(r)
        val asset = if (r.path.startsWith("/api/v1/assets")) visibleAsset(r).also { it.forwards++ } else null
        val landing = r.p.str("landing_query").takeIf { asset == null }
        if (asset == null) creatives[parseJson(landing.orEmpty()).obj("payload").str("ranking_id")]?.let { it.forwards++ }
        val f = Forward(key().take(12), r.p.str("forward_method"), asset?.id, landing)
        forwards[f.id] = f
        val type = if (asset != null) "artwork" else parseJson(landing.orEmpty()).str("type").ifBlank { "ranking" }
        return ok(mapOf("forward_id" to f.id, "short_link" to "$url/s/${f.id}?type=$type"))
    }

    private fun forwardOf(r: Req) = forwards[r.p.str("forward_id").trim()] ?: halt(1000404, "分享链接已失效")

    // ---- generation tasks
    private fun createTask(r: Req): Any {
        val u = me(r)
        val payload = r.p.obj("payload_info")
        audit(*texts(payload).toTypedArray())
        if (u.phone !in advertiserPhones && u.tasksCreated >= guestFreeTries) halt(1000463, "体验次数已用完")
        u.tasksCreated++
        val type = TASK_TYPES[r.p.str("task_type")] ?: r.p.int("task_type")
        val subType = (r.p.str("task_sub_type").ifBlank { payload.str("task_sub_type") }).let { SUB_TYPES[it] ?: it.toIntOrNull() ?: 0 }
        val count = payload.int("generate_num", 1).coerceIn(1, 9)
        val t = Task(nextId(), u.id, type, subType, payload, List(count) { nextId() }).apply { failed = generationFails }
        tasks[t.id] = t
        assets[r.p.str("template_id")]?.let { it.makeSame++ }
        return ok(mapOf("task_id" to t.id))
    }

    /** Each read moves a task on: queued, then generating, then done with one placeholder image per sub task (for a
     * nine-grid task, composed from nine placeholder source images). */
    private fun advance(t: Task): Task {
        t.polls++
        t.modified = System.currentTimeMillis()
        if (t.polls == DONE_AFTER_POLLS && !t.failed) t.subTaskIds.forEach { sub ->
            val w = t.payload.int("target_width", if (t.video) 720 else 1024)
            val h = t.payload.int("target_height", if (t.video) 1280 else 1024)
            val path = store(placeholderPng(w, h, sub), "png")
            t.assets += Asset(nextId(), t.ownerId, t.video, path, w.coerceIn(8, 2048), h.coerceIn(8, 2048)).apply {
                taskId = t.id; subTaskId = sub; taskType = t.type; taskSubType = t.subType; payload = t.payload; sourceType = 2
                subType = "ASSET_SUB_TYPE_GENERATED"; title = t.payload.str("prompt").take(20); fileName = path.substringAfterLast('/')
                fileSize = files.getValue(path).size.toLong()
                assets[id] = this
                if (t.subType == 119) grid = List(9) { i ->
                    Asset(nextId(), t.ownerId, false, store(placeholderPng(w / 3, h / 3, "$sub-$i"), "png"), w / 3, h / 3).also { assets[it.id] = it }
                }
            }
        }
        return t
    }

    private fun taskOf(r: Req, id: String): Task =
        tasks[id]?.takeIf { !it.deleted && it.ownerId == me(r).id } ?: halt(1000404, "任务不存在")

    private fun taskJson(t: Task): Map<String, Any?> {
        val status = when { t.polls >= DONE_AFTER_POLLS -> if (t.failed) 30 else 20; t.polls == DONE_AFTER_POLLS - 1 -> 11; else -> 10 }
        val progress = mapOf("current_step" to minOf(t.polls, DONE_AFTER_POLLS), "total_steps" to DONE_AFTER_POLLS,
            "percentage" to if (status == 11) 50.0 else if (status == 20) 100.0 else 0.0, "status" to status)
        val error = if (status == 30) "生成失败，请稍后重试" else ""
        val subs = t.subTaskIds.mapIndexedNotNull { i, sub ->
            if (t.assets.getOrNull(i)?.deleted == true) return@mapIndexedNotNull null
            val resource = t.assets.getOrNull(i)?.let { a ->
                val cdn = url + a.path
                mapOf("resource" to mapOf("id" to a.id, "url" to cdn, "cdn_url" to cdn, "preview_cdn_url" to cdn, "watermarked_cdn_url" to cdn,
                    "cover_url" to cdn, "width" to a.width, "height" to a.height, "is_share" to if (a.shared) 1 else 0, "resource_type" to 1,
                    "extra" to a.grid.takeIf { it.isNotEmpty() }?.let { mapOf("nine_grid_relation" to mapOf("composed_asset" to gridRef(a),
                        "source_assets" to it.map(::gridRef))) }))
            }
            mapOf("task_id" to sub, "task_type" to t.type, "sub_task_type" to t.subType, "status" to status, "display_status" to status,
                "error_msg" to error, "progress" to progress, "created_time" to time(t.created), "result_info" to resource)
        }
        return mapOf("task_id" to t.id, "task_title" to t.payload.str("prompt").take(20), "account_id" to t.ownerId, "task_type" to t.type,
            "sub_task_type" to t.subType, "status" to status, "display_status" to status, "display_msg" to "", "error_code" to "",
            "error_msg" to error, "created_time" to time(t.created), "last_mod_time" to time(t.modified), "progress" to progress,
            "payload_info" to t.payload, "sub_tasks" to subs)
    }

    private fun gridRef(a: Asset) = mapOf("asset_id" to a.id, "cdn_url" to url + a.path, "url" to url + a.path)

    private fun taskList(r: Req): Any {
        val u = me(r)
        val ids = r.p.list("task_id").toSet()
        val subIds = r.p.list("sub_task_id").toSet()
        val type = r.p.int("asset_type")
        val list = tasks.values.filter { t ->
            !t.deleted && t.ownerId == u.id && (ids.isEmpty() || t.id in ids) && (subIds.isEmpty() || t.subTaskIds.any { it in subIds }) &&
                (type == 0 || t.video == (type == 3))
        }.reversed()
        val (items, info) = paged(r.p, list)
        return ok(items.map { taskJson(advance(it)) }, info)
    }

    // ---- prompt rewrite and audits
    private fun rewriteCreate(r: Req): Any {
        me(r)
        val prompt = r.p.str("prompt").trim()
        if (prompt.isBlank()) halt(1000400, "请输入提示词")
        audit(prompt)
        val base = prompt.trimEnd('。', '.', '，', ',', ' ')
        val run = key()
        rewrites[run] = listOf(mapOf("title" to "细节丰富", "prompt" to "$base，主体突出，细节清晰，光影自然。"),
            mapOf("title" to "氛围感", "prompt" to "$base，色调统一，构图简洁，氛围感强。")) to 0
        return ok(mapOf("workflow_id" to "prompt_rewrite", "run_id" to run))
    }

    /** The first poll finds the run still working; later polls return its rewrites. */
    private fun rewriteGet(r: Req): Any {
        me(r)
        val run = r.p.str("run_id")
        val (list, polls) = rewrites[run] ?: halt(1000404, "改写任务不存在")
        rewrites[run] = list to polls + 1
        return ok(mapOf("status" to if (polls == 0) "RUNNING" else "SUCCESS", "list" to if (polls == 0) emptyList() else list))
    }

    private fun blocked(vararg texts: String?): String =
        blockedWords.firstOrNull { w -> texts.any { it?.contains(w) == true } }?.let { "内容包含违规词「$it」，未通过审核" } ?: ""

    private fun audit(vararg texts: String?) {
        blocked(*texts).takeIf { it.isNotEmpty() }?.let { halt(221010, it) }
    }

    private fun texts(v: Any?): List<String> = when (v) {
        is String -> listOf(v)
        is Map<*, *> -> v.values.flatMap { texts(it) }
        is List<*> -> v.flatMap { texts(it) }
        else -> emptyList()
    }

    // ---- inspiration: rankings and templates
    private fun templates() = assets.values.filter { it.shared && !it.deleted && it.taskId.isNotEmpty() }

    /** industry tags and style tags of a published work, from what its task carried */
    private fun templateTags(a: Asset) = listOfNotNull(a.payload.orEmpty().str("industry").ifBlank { null }) to
        listOfNotNull(a.payload.orEmpty().str("user_style").ifBlank { null })

    private fun templateType(p: Map<String, Any?>) =
        when (p.str("template_type")) { "AI_TEMPLATE_TYPE_IMAGE" -> 2; "AI_TEMPLATE_TYPE_VIDEO" -> 3; else -> 0 }

    private fun templateList(r: Req): Any {
        val type = templateType(r.p)
        val industry = r.p.list("industry_tags")
        val style = r.p.list("style_tags")
        val title = r.p.str("title")
        var list = templates().filter { a ->
            val (tagsI, tagsS) = templateTags(a)
            (type == 0 || a.video == (type == 3)) && a.title.contains(title) && (industry.isEmpty() || tagsI.any { it in industry }) &&
                (style.isEmpty() || tagsS.any { it in style }) && (!r.p.bool("collect") || r.user?.collects?.contains(a.id) == true)
        }
        list = when (r.p.str("sort_type")) {
            "AI_SORT_TYPE_CREATED_AT" -> list.sortedByDescending { it.sharedAt }
            "AI_SORT_TYPE_MAKESAME" -> list.sortedByDescending { it.makeSame }
            else -> list.sortedByDescending { popularity(it) }
        }
        val (items, info) = paged(r.p, list)
        return ok(mapOf("page_info" to info, "list" to items.map { a ->
            val cdn = url + a.path
            mapOf("template_id" to a.id, "template_type" to if (a.video) 3 else 2, "title" to a.title, "task_type" to a.taskType.toString(),
                "task_sub_type" to a.taskSubType.toString(), "payload_info" to a.payload, "created_at" to time(a.sharedAt),
                "industry_tags" to templateTags(a).first, "style_tags" to templateTags(a).second, "scene_tags" to emptyList<String>(),
                "cdn_url" to cdn, "cover_image_url" to cdn, "preview_cdn_url" to cdn,
                "meta" to mapOf("width" to a.width, "height" to a.height, "duration" to 0),
                "collect" to (r.user?.collects?.contains(a.id) == true), "click_count" to a.forwards, "makesame_count" to a.makeSame,
                "popularity_score" to popularity(a))
        }))
    }

    private fun popularity(a: Asset) = a.likes.size + 2.0 * a.makeSame + a.forwards

    private fun rankingList(r: Req): Any {
        val p = r.p
        val industries = p.list("industry_id_list").mapNotNull { it.toLongOrNull() }
        val placements = p.list("placement_group_id_list").mapNotNull { it.toIntOrNull() }
        val formats = p.list("material_format_list")
        val templateIds = p.list("creative_template_id_list").mapNotNull { it.toIntOrNull() }
        val metric = when (p.str("sort_type")) {
            "STATS_SORT_TYPE_CTR" -> "ctr"; "STATS_SORT_TYPE_CVR" -> "cvr"; "STATS_SORT_TYPE_IMP_CVR" -> "imp_cvr"
            "STATS_SORT_TYPE_VIEW_COUNT" -> "exposure_count"; else -> "comprehensive_score"
        }
        val ranked = creatives.values.filter { c ->
            (p.str("creative_type").isBlank() || c.video == (p.str("creative_type") == "CREATIVE_TYPE_VIDEO")) &&
                (industries.isEmpty() || c.industryId in industries || c.secondIndustryId in industries) &&
                (placements.isEmpty() || c.placements.any { it in placements }) && (formats.isEmpty() || c.format in formats) &&
                (templateIds.isEmpty() || c.templateId in templateIds) && (!p.bool("collect") || r.user?.collects?.contains(c.id) == true)
        }.sortedByDescending { it.metrics[metric] }
        val (items, info) = paged(p, ranked)
        return ok(mapOf("page_info" to info, "list" to items.map { c ->
            creativeJson(c, r.user, false) + ("ranking_percent" to (ranked.indexOf(c) + 1) * 100 / ranked.size)
        }))
    }

    private fun creativeJson(c: Creative, viewer: User?, detail: Boolean): Map<String, Any?> {
        val images = c.imagePaths.map { url + it }
        val m = c.metrics
        val media = if (c.video) "video" to mapOf("duration" to 15, "width" to c.width, "height" to c.height, "video_url" to images[0],
            "key_frame_image_url" to images[0], "video_play_count" to m.getValue("play_count").toLong(), "video_play_time" to 0)
        else "image" to mapOf("width" to c.width, "height" to c.height, "image_url" to images[0],
            "multi_image" to images.drop(if (images.size > 1) 0 else 1)
                .mapIndexed { i, u -> mapOf("url" to u, "element_name" to "图片${i + 1}") })
        val metrics = if (detail) "metrics_list" to listOf(mapOf("date_range" to 7, "exposure_count" to m.getValue("exposure_count").toLong(),
            "ctr" to m["ctr"], "cvr" to m["cvr"], "imp_cvr" to m["imp_cvr"]))
        else "metrics" to mapOf("ctr" to m["ctr"], "cvr" to m["cvr"], "imp_cvr" to m["imp_cvr"],
            "exposure_count" to m.getValue("exposure_count").toLong(),
            "play_count" to m.getValue("play_count").toLong(), "comprehensive_score" to m["comprehensive_score"])
        return mapOf("ranking_id" to c.id, "creative_id" to "c${c.id}", "title" to c.title, "brand_name" to c.brandName,
            "brand_img_url" to if (c.brandName.isEmpty()) "" else images[0], "first_industry_id" to c.industryId.toString(),
            "second_industry_id" to c.secondIndustryId.toString(), "placement_group_id_list" to c.placements,
            "creative_template_id" to c.templateId, "creative_type" to if (c.video) "CREATIVE_TYPE_VIDEO" else "CREATIVE_TYPE_IMAGE",
            "ranking_date" to c.date, "collect" to (viewer?.collects?.contains(c.id) == true), "forward_count" to c.forwards.toString(),
            "floating_zone" to if (detail && c.brandName.isNotEmpty()) mapOf("floating_zone_item_list" to emptyList<Any>()) else null,
            media, metrics)
    }

    // ---- uploads (init and finish on the API, the bytes to the upload_url it hands out)
    private fun uploadInit(r: Req): Any {
        val u = me(r)
        if (r.p.str("file_name").isBlank()) halt(1000400, "缺少文件名")
        val up = Upload(key().take(16), u.id, r.p)
        uploads[up.id] = up
        return ok(mapOf("upload_id" to up.id, "upload_url" to "$url/upload/${up.id}?partnum="))
    }

    private fun uploadPart(r: Req): Pair<Int, Any?> {
        val up = uploads[r.path.removePrefix("/upload/")] ?: return 404 to mapOf("code" to 404, "msg" to "upload not found", "partSha" to null)
        val part = r.p.int("partnum", 1)
        up.parts[part] = r.body
        return 200 to mapOf("code" to 0, "msg" to "ok", "partSha" to sha1(r.body))
    }

    private fun uploadFinish(r: Req): Any {
        val u = me(r)
        val up = uploads[r.p.str("upload_id")]?.takeIf { it.ownerId == u.id } ?: halt(1000404, "上传任务不存在")
        val listed = (r.p["file_upload_parts"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>()
        if (listed.isEmpty() || listed.any { up.parts[it.int("part_num", 1)]?.let(::sha1) != it.str("part_sha1", "part_sha") }) {
            halt(1000430, "分片校验失败")
        }
        val bytes = up.parts.values.fold(ByteArray(0)) { all, b -> all + b }
        val name = up.params.str("file_name")
        val (w, h) = imageSize(bytes)
        val params = up.params.obj("asset_params")
        val a = Asset(nextId(), u.id, (params.int("asset_type").takeIf { it > 0 } ?: up.params.int("asset_type")) == 3,
            store(bytes, name.substringAfterLast('.', "bin")), w, h).apply {
            title = params.str("title"); fileName = name; fileSize = bytes.size.toLong()
            subType = params.str("asset_sub_type").ifBlank { subType }; sourceType = params.int("source_type", 1)
            rejectReason = blocked(name, String(bytes, Charsets.ISO_8859_1))
        }
        assets[a.id] = a
        uploads -= up.id
        return ok(mapOf("upload_id" to up.id, "cdn_url" to url + a.path, "asset_id" to a.id, "width" to w, "height" to h))
    }

    private fun collect(r: Req): Any {
        val batch = r.p.list("topic").firstOrNull() ?: halt(1000400, "missing topic")
        (r.p["data"] as? List<*>).orEmpty().filterIsInstance<Map<String, Any?>>().forEach {
            events += parseJson(it.str("message")) + ("topic" to batch)
        }
        return ok()
    }

    // ---- helpers
    private fun me(r: Req): User = r.user ?: halt(221002, "登录已过期，请重新登录")
    private fun userOf(id: String) = users[id] ?: halt(1000404, "用户不存在")
    private fun halt(code: Int, message: String): Nothing = throw Answer(200, fail(code, message))
    private fun ok(data: Any? = emptyMap<String, Any?>(), pageInfo: Map<String, Any?>? = null) =
        mapOf("code" to 0, "message" to "ok", "data" to data, "page_info" to pageInfo, "trace_id" to key().take(16))
    private fun fail(code: Int, message: String) = mapOf("code" to code, "message" to message, "trace_id" to key().take(16))
    private fun nextId() = (++lastId).toString()
    private fun key() = UUID.randomUUID().toString().replace("-", "")
    private fun time(ms: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date(ms))
    private fun store(bytes: ByteArray, ext: String) = "/files/${nextId()}.$ext".also { files[it] = bytes }

    private fun <T> paged(p: Map<String, Any?>, all: List<T>): Pair<List<T>, Map<String, Any?>> {
        val page = p.obj("page")
        val num = page.int("num").takeIf { it > 0 } ?: p.int("page_index").takeIf { it > 0 } ?: 1
        val size = page.int("size").takeIf { it > 0 } ?: p.int("page_size").takeIf { it > 0 } ?: 20
        return all.drop((num - 1) * size).take(size) to mapOf("page" to num, "page_index" to num, "page_size" to size,
            "total_number" to all.size, "total_page" to (all.size + size - 1) / size)
    }

    /** a=1&a=2&page.num=1 -> {a: [1, 2], page: {num: 1}}, the way ApiClient flattens its query maps */
    @Suppress("UNCHECKED_CAST")
    private fun parseQuery(q: String?, into: MutableMap<String, Any?>) {
        q?.split("&")?.filter { it.isNotEmpty() }?.forEach { pair ->
            val (k, v) = (pair.split("=", limit = 2) + "").take(2).map { runCatching { URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
            var target = into
            val keys = k.split(".")
            keys.dropLast(1).forEach {
                target = target.getOrPut(it) { linkedMapOf<String, Any?>() } as? MutableMap<String, Any?> ?: return@forEach
            }
            target[keys.last()] = when (val old = target[keys.last()]) { null -> v; is List<*> -> old + v; else -> listOf(old, v) }
        }
    }

    private companion object {
        const val DONE_AFTER_POLLS = 3
        val TASK_TYPES = mapOf("TASK_TYPE_GEN_IMAGE" to 48, "TASK_TYPE_GEN_VIDEO" to 49, "TASK_TYPE_IMG2VIDEO" to 12, "TASK_TYPE_AIMIXER" to 52)
        val SUB_TYPES = mapOf("TASK_SUB_TYPE_TEXT_GEN_IMAGE" to 95, "TASK_SUB_TYPE_IMAGE_GEN_IMAGE" to 96, "TASK_SUB_TYPE_TEXT_GEN_VIDEO" to 97,
            "TASK_SUB_TYPE_IMAGE_GEN_VIDEO" to 98, "TASK_SUB_TYPE_I2V_DEFAULT" to 98, "TASK_SUB_TYPE_NINE_GRID_IMAGE" to 119,
            "TASK_SUB_TYPE_TEXT_GEN_POSTER" to 120, "TASK_SUB_TYPE_IMAGE_GEN_POSTER" to 121)
    }
}

private fun text(v: Any?): String = when (v) {
    null -> ""
    is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
    is List<*> -> text(v.firstOrNull())
    else -> v.toString()
}

private fun Map<String, Any?>.str(vararg keys: String): String = keys.map { text(this[it]) }.firstOrNull { it.isNotBlank() } ?: ""
private fun Map<String, Any?>.int(key: String, default: Int = 0): Int = str(key).toDoubleOrNull()?.toInt() ?: default
private fun Map<String, Any?>.bool(key: String): Boolean = str(key).let { it == "true" || it == "1" }
private fun Map<String, Any?>.list(key: String): List<String> =
    when (val v = this[key]) { null -> emptyList(); is List<*> -> v.map(::text); else -> listOf(text(v)) }.filter { it.isNotBlank() }

private val gson = GsonBuilder().disableHtmlEscaping().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()

@Suppress("UNCHECKED_CAST")
private fun parseJson(s: String): Map<String, Any?> =
    runCatching { gson.fromJson(s, Map::class.java) as Map<String, Any?>? }.getOrNull().orEmpty()

@Suppress("UNCHECKED_CAST")
private fun Map<String, Any?>.obj(key: String): Map<String, Any?> =
    this[key] as? Map<String, Any?> ?: text(this[key]).takeIf { it.startsWith("{") }?.let(::parseJson) ?: emptyMap()
