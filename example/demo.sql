-- 示例 API: /demo/list (配置 SELECT), /demo/add (配置 INSERT), /demo/logic (逻辑api); 可重复执行
USE bubu;
CREATE TABLE IF NOT EXISTS demo (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(64),
    note VARCHAR(255)
);
DELETE FROM demo;
INSERT INTO demo (name, note) VALUES ('Ann', 'first'), ('Bob', 'second');

DELETE FROM basic_service WHERE service_id LIKE 'demo%';
DELETE FROM api_detail WHERE service_id LIKE 'demo%';
DELETE FROM aop_center WHERE api_detail_id IN (901, 902, 903);

INSERT INTO api_detail (id, service_id, create_type, source) VALUES
    (901, 'demo_list', '配置api', 'cloud'),
    (902, 'demo_add', '配置api', 'cloud'),
    (903, 'demo_logic', '逻辑api', 'cloud');

INSERT INTO basic_service (service_id, api_detail_id, abs_url, state, config_data, validate, initdata, execute) VALUES
('demo_list', 901, '/demo/list', 1, '{
  "validate": {"length": 0, "def": {}, "isNull": {}, "isNum": {}},
  "data": {},
  "aop": {},
  "execute": {"list": {"SQL": {"DB": "bubu", "TYPE": "SELECT", "TABLE": "demo", "COLUMN": ["demo.id", "demo.name", "demo.note"],
    "WHERE": ["demo.name = ''{$DATA.NAME}''"], "LEFT_JOIN": [], "KV": [],
    "GROUP": "", "HAVING": "", "ORDER": "demo.id", "DESC": "", "PAGE_SIZE": "", "PN": ""}}},
  "return": {"param": {}, "row_column": ["*"], "row_column_filter": []}
}', NULL, NULL, NULL),
('demo_add', 902, '/demo/add', 1, '{
  "validate": {"length": 1, "def": {}, "isNull": {"$DATA.NAME": "NAME 不能为空"}, "isNum": {}},
  "data": {"$DATA.NOTE": "added {@NOW}"},
  "aop": {},
  "execute": {"add": {"SQL": {"DB": "bubu", "TYPE": "INSERT", "TABLE": "demo", "COLUMN": [], "WHERE": [], "LEFT_JOIN": [],
    "KV": ["name = {$DATA.NAME}", "note = {$DATA.NOTE}"], "GROUP": "", "HAVING": "", "ORDER": "", "DESC": "", "PAGE_SIZE": "", "PN": ""}}},
  "return": {"param": {}, "row_column": ["*"], "row_column_filter": []}
}', NULL, NULL, NULL),
('demo_logic', 903, '/demo/logic', 1, '{}', NULL, NULL,
 '$RETURN.getExtraData().put("greeting", $data.get("GREETING") + " " + $data.get("NAME"));');

INSERT INTO aop_center (api_detail_id, path, type, state, code) VALUES
    (903, '-aop:demo/greeting', 'front', 1, '$data.put("GREETING", "Hi");');
