package co.dravavik.causacion

/** Estado de un trabajo en el pipeline; se guarda por nombre en el JSON del trabajo. */
enum class State { QUEUED, ANALYZING, REVIEW, READY_TO_POST, POSTING, DONE, ERROR }
