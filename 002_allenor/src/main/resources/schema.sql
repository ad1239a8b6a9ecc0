-- 服务配置库 bubu: 建库、用户 (与 com/allenor/db/db.json 一致) 和框架读取的表
CREATE DATABASE IF NOT EXISTS bubu DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'bubu'@'localhost' IDENTIFIED BY 'bubu';
CREATE USER IF NOT EXISTS 'bubu'@'127.0.0.1' IDENTIFIED BY 'bubu';
GRANT ALL PRIVILEGES ON bubu.* TO 'bubu'@'localhost';
GRANT ALL PRIVILEGES ON bubu.* TO 'bubu'@'127.0.0.1';
USE bubu;

-- 一行一个 API: abs_url 为路径, config_data 为 JSON 配置, validate / initdata / execute 为脚本
CREATE TABLE IF NOT EXISTS basic_service (
    service_id VARCHAR(64) NOT NULL PRIMARY KEY,
    api_detail_id INT NOT NULL,
    abs_url VARCHAR(255) NOT NULL,
    state INT NOT NULL DEFAULT 1,
    config_data TEXT,
    validate TEXT,
    initdata TEXT,
    execute TEXT
);

-- source 为 cloud 走配置, 其他走本地 Command; create_type 为 逻辑api 的是逻辑 API
CREATE TABLE IF NOT EXISTS api_detail (
    id INT NOT NULL PRIMARY KEY,
    service_id VARCHAR(64) NOT NULL,
    create_type VARCHAR(32),
    source VARCHAR(32)
);

-- 切面脚本: 配置 API 按 path (-aop:...) 取, 逻辑 API 按 api_detail_id 与 type (front / back) 取
CREATE TABLE IF NOT EXISTS aop_center (
    api_detail_id INT,
    path VARCHAR(255),
    type VARCHAR(16),
    state INT NOT NULL DEFAULT 1,
    code TEXT
);

-- 其他数据源, 连接池以 db_name 为名
CREATE TABLE IF NOT EXISTS data_base (
    db_ip VARCHAR(64) NOT NULL,
    db_port INT NOT NULL,
    db_name VARCHAR(64) NOT NULL PRIMARY KEY,
    user_name VARCHAR(64),
    user_pwd VARCHAR(64)
);
