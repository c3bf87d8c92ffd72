/*
 * Numbered severities, compared by level, from DEBUG up to SILENT.
 */
package com.miravik.zhiyan

/**
 * 日志级别
 */
enum class ZhiyanLogLevel(val level: Int) {
  DEBUG(0),
  INFO(1),
  WARN(2),
  ERROR(3),
  SILENT(4),
  ;

  companion object
}
