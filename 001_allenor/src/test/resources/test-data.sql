-- 测试数据, 在 schema.sql 之后载入; API 行由测试自己插入
USE bubu;
DROP TABLE IF EXISTS t_item, t_tag, t_log;
CREATE TABLE t_tag (id INT PRIMARY KEY, label VARCHAR(32));
CREATE TABLE t_item (id INT PRIMARY KEY, name VARCHAR(32), price INT, note VARCHAR(32), tag_id INT);
CREATE TABLE t_log (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(32), note VARCHAR(64));
INSERT INTO t_tag VALUES (1, 'red'), (2, 'blue');
INSERT INTO t_item VALUES (1, 'apple', 3, 'fruit', 1), (2, 'berry', 5, 'fruit', 2), (3, 'carrot', 2, 'veg', 1), (4, 'pear', 4, 'fruit', 1);

-- data_base 中的第二个数据源
CREATE DATABASE IF NOT EXISTS bubu_ds;
GRANT ALL PRIVILEGES ON bubu_ds.* TO 'bubu'@'localhost';
GRANT ALL PRIVILEGES ON bubu_ds.* TO 'bubu'@'127.0.0.1';
DROP TABLE IF EXISTS bubu_ds.t_remote;
CREATE TABLE bubu_ds.t_remote (name VARCHAR(32));
INSERT INTO bubu_ds.t_remote VALUES ('remote');
-- 前面一行的库不存在, 它的连接池起不来, 不该挡住 bubu_ds
DELETE FROM data_base WHERE db_name IN ('bubu_absent', 'bubu_ds');
INSERT INTO data_base (db_ip, db_port, db_name, user_name, user_pwd) VALUES ('localhost', 3306, 'bubu_absent', 'bubu', 'bubu'), ('localhost', 3306, 'bubu_ds', 'bubu', 'bubu');
